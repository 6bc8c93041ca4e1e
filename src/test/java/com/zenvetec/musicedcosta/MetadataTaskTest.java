/*
 * Tests the two metadata tasks under Robolectric. LiveMetadataTask is pointed at a short-lived
 * local HTTP server, and AssetMetadataTask reads an audio asset whose tags are registered with the
 * shadow MediaMetadataRetriever. Every callback is appended to calls in arrival order, so the
 * assertions check both what was reported and in what sequence. Each execute() must be followed by
 * finish(), because results reach the listeners only once the main looper is idled.
 */
package com.zenvetec.musicedcosta;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * A new server is created by each runLive() and stopped there; stop() also closes it when a
     * test fails before that point.
     */
    private HttpServer server;
    private int httpCode;
    private String page;
    private final List<Object> calls = new ArrayList<>();

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Runs a live task against a local server that answers /7.html with httpCode and page. */
    private void runLive() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the task's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(httpCode, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        LiveMetadataTask task = new LiveMetadataTask(new LiveMetadataTask.ResultListener() {
            public void onResult(LoadResult result) { calls.add(result); }
            public void onError(String html, int code) { calls.add(code + " " + html); }
        });
        // The task is given an address ending in "/stream;", yet the server answers only /7.html.
        // A result arriving shows that the task fetched /7.html from the same host and port.
        finish(task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream;"));
        server.stop(0);
    }

    /**
     * get() blocks until the background work ends. Idling the main looper then runs the callbacks
     * posted to it; without that, calls would stay empty.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStatusAnswerGivesTheNumbers() throws Exception {
        httpCode = 200;
        // The comma fields map as follows: 12 becomes currentListeners, 1 status, 40 peak, 500
        // max, 9 unique and 128 bitrate. Everything after the sixth comma, its own comma included,
        // is the title.
        page = "<html><body>12,1,40,500,9,128,Artist - Song, live</body></html>";
        runLive();
        assertEquals(1, calls.size());
        LoadResult r = (LoadResult) calls.get(0);
        assertEquals("Artist - Song, live", r.getSongTitle());
        assertArrayEquals(new int[]{1, 12, 9, 40, 500, 128},
                new int[]{r.status, r.currentListeners, r.uniqueListeners, r.peakListeners, r.maxListeners, r.bitrate});
    }

    @Test
    public void pageThatIsNoStatusAnswerGivesTheErrorThenEmpty() throws Exception {
        httpCode = 200;
        page = "<html><body>Stream page</body></html>";
        // A 200 page without the comma fields is reported as -1 with the page text, and a 404 as
        // -3 with its body.
        runLive();
        httpCode = 404;
        page = "Not found";
        runLive();
        // Each failure calls onError first and then onResult with the shared empty result, which
        // is checked by identity.
        assertEquals("-1 " + "<html><body>Stream page</body></html>", calls.get(0));
        assertSame(LoadResult.empty(), calls.get(1));
        assertEquals("-3 Not found", calls.get(2));
        assertSame(LoadResult.empty(), calls.get(3));
    }

    /** Opens the test asset and gives it the tags a device's decoder would read from it. */
    private static AssetFileDescriptor taggedAsset() throws Exception {
        // Each call opens a new descriptor and registers the tags for that source, so the test
        // calls this once per task.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio605990/playlist_1045849_905754_605990/tone_a.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        return afd;
    }

    @Test
    public void assetTagsComeBack() throws Exception {
        // The casts choose the constructor: the InfoCallback form yields a TrackInfo, and the
        // Listener form a LoadResult.
        finish(new AssetMetadataTask((InfoCallback) calls::add).execute(taggedAsset()));
        finish(new AssetMetadataTask((MetadataTask.Listener) calls::add).execute(taggedAsset()));
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Band", info.artist);
        // No album tag was registered, and it comes back as an empty string rather than null.
        assertEquals("", info.album);
        assertEquals("1999", info.year);
        assertEquals("Tone", ((LoadResult) calls.get(1)).getSongTitle());
    }
}
