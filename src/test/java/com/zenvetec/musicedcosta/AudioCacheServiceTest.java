/*
 * Robolectric tests that drive AudioCacheService through onStartCommand intents and check the
 * results three ways: the local broadcasts gathered by receiver, the service's CacheItem states,
 * and the files on disk. setUp fills AUDIO and starts a loopback HTTP server with three paths: a
 * complete MP3, the same bytes labelled as HTML, and a slow MP3 that never completes. Robolectric
 * only records services that get started, so await pumps the main looper and runs each recorded
 * start itself, such as the saver a SAVE_CACHE launches. tearDown releases the slow handler before
 * it stops the server.
 */
package com.zenvetec.musicedcosta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name; the tests spell out the service's intent strings in
     * full.
     */
    private static final String P = "com.zenvetec.musicedcosta.";
    /**
     * 100000 bytes, filled in setUp as (byte)(i * 31), so byte 3 is 93; a reordered or truncated
     * copy fails the byte comparison. The size is above the 65536 that the progress assertion
     * checks.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, oldest first; last() searches it from the end.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Each service built by service(), destroyed in tearDown; savedIndexLoadsBackInANewService
     * removes the first one to destroy it early.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    /**
     * Counted down each time the slow handler flushes a chunk, so it reaches zero after the first
     * chunk.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Counted down in tearDown to end the slow handler's loop.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    /**
     * Declares body.length as the Content-Length but writes only the first sent bytes; every
     * caller here passes the full length.
     */
    private static void answer(HttpExchange ex, String type, byte[] body, int sent) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, 0, sent);
        }
    }

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Replaces whatever an earlier test registered under "audio_cache.dat" with null, the same
        // reset savedIndexLoadsBackInANewService does between its two services.
        AudioCacheService.registerCache("audio_cache.dat", null);
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", ex -> answer(ex, "audio/mpeg", AUDIO, AUDIO.length));
        // The same audio bytes with an HTML content type: notFoundOrHtmlEndsInError expects ERROR,
        // so only the type can make this download fail.
        server.createContext("/page", ex -> answer(ex, "text/html; charset=utf-8", AUDIO, AUDIO.length));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            // a trickle, until the client goes away or the test ends
            try (OutputStream out = ex.getResponseBody()) {
                // Each pass waits up to 20 ms for slowRelease, then writes 1000 bytes. The loop
                // stops with sent at 99000, 1000 short of the declared 100000, so the response
                // never completes. Unreleased, it lasts about 99 × 20 ms ≈ 2 s; a client that
                // disconnects ends it sooner through the IOException.
                for (int sent = 0; sent < AUDIO.length - 1000 && !slowRelease.await(20, TimeUnit.MILLISECONDS); sent += 1000) {
                    out.write(AUDIO, sent, 1000);
                    out.flush();
                    slowStarted.countDown();
                }
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One FileDownloader progress action plus five AudioCache actions.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // Lets broadcasts sent with the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Released first, so the slow handler's loop exits instead of still writing while the
        // server stops.
        slowRelease.countDown();
        for (ServiceController<AudioCacheService> c : controllers) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private AudioCacheService service() {
        // Only create() runs; the tests call the service's methods directly on the test thread
        // rather than through a started lifecycle.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(c);
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) c.get().onBind(new Intent());
        // The service comes from the binder's serviceReference, the same instance that onBind was
        // called on.
        return binder.serviceReference.get();
    }

    private void start(AudioCacheService service, String action, String fromUri) {
        // Flags 0, start id 1; the URL travels in the FROM_URI extra and is null for SAVE_CACHE.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", fromUri), 0, 1);
    }

    /**
     * Newest received broadcast with the given action, or null; extras play no part in the match.
     */
    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) {
                return received.get(i);
            }
        }
        return null;
    }

    /** Runs the main looper and every service started meanwhile until done, for at most 10 s. */
    private void await(BooleanSupplier done) throws Exception {
        // Up to 500 rounds with a 20 ms sleep each, so about 10 s plus the work. Each round idles
        // the main looper, starts every recorded service through a new controller, then checks
        // done.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                // The recorded intent's component names the class to build.
                Class<? extends Service> c = Class.forName(s.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(c, s).create().startCommand(0, 1);
            }
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    @Test
    public void downloadStoresTheFileAndRunsAutoplay() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = service();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        await(() -> last(P + "AudioCache.broadcast.DOWNLOADED") != null);

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.saved);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(url, last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        Intent progress = last(P + "FileDownloader.broadcast.PROGRESS");
        // The total must equal the full body length.
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // At least one progress report must come at or after 65536 bytes.
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 65536);

        // asked again, the cached file is not fetched and the service leaves the foreground
        start(service, "DOWNLOAD", url);
        // No new service start: the second DOWNLOAD of a cached URL must start no fetch.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notFoundOrHtmlEndsInError() throws Exception {
        AudioCacheService service = service();
        // No context exists for /missing.mp3, so the server answers 404.
        for (String url : new String[] {base + "/missing.mp3", base + "/page"}) {
            start(service, "DOWNLOAD", url);
            await(() -> service.getItem(url).state == CacheItem.CacheState.ERROR);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelEndsInCancelled() throws Exception {
        String url = base + "/slow.mp3";
        AudioCacheService service = service();
        start(service, "DOWNLOAD", url);
        // Waits for both the first flushed chunk and the DOWNLOADING state, so the cancel hits a
        // transfer that is running.
        await(() -> slowStarted.getCount() == 0 && service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        String path = service.getFilePath(url);
        assertFalse(new File(path).exists());
        // Neither the final file nor its ".part" companion may remain after a cancel.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = service();
        start(service, "DOWNLOAD", url);
        await(() -> service.isDownloaded(url));
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // DELETE must remove the file, clear saved and put the item back to READY.
        start(service, "DELETE", url);
        await(() -> last(P + "AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.getItem(url).saved);
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void savedIndexLoadsBackInANewService() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService first = service();
        // Sets the file name before any change, so the later save has a target; the progress of
        // 1234 set next must survive the round trip to disk.
        first.setCurrent("audio_cache.dat");
        first.setProgress(url, 1234);
        start(first, "DOWNLOAD", url);
        // the cache is saved once no download is left
        await(() -> last(P + "AudioCache.broadcast.SAVED") != null);
        String path = first.getFilePath(url);
        // Destroys the first service and clears the registration, so the second service can only
        // get the entry by reading the file.
        controllers.remove(0).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);

        AudioCacheService second = service();
        second.setCurrent("audio_cache.dat");
        await(() -> last(P + "AudioCache.broadcast.LOADED") != null);
        CacheItem item = second.getItem(url);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(1234, item.progress);
        // The reloaded item must point at the same path the first service downloaded to.
        assertEquals(path, item.fileName);
    }

    @Test
    public void entriesSetBeforeTheFirstFileJoinTheLoadedOnes() throws Exception {
        String url = base + "/track.mp3";
        // Writes an index file directly, before any service exists.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setDownloaded(url, true);
        saved.save(app, "audio_cache.dat");

        AudioCacheService service = service();
        // Set before setCurrent: the entry made in memory before the load must stay beside the
        // loaded entries.
        service.setProgress(base + "/other.mp3", 5);
        service.setCurrent("audio_cache.dat");
        await(() -> last(P + "AudioCache.broadcast.LOADED") != null);
        assertTrue(service.isDownloaded(url));
        assertEquals(5, service.getItem(base + "/other.mp3").progress);
    }

    @Test
    public void aChangeDuringASaveIsSavedLater() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = service();
        service.setCurrent("audio_cache.dat");
        service.setProgress(url, 1);
        start(service, "SAVE_CACHE", null);
        // Advances 10 ms so the save is under way; the change to 2 made next lands during that
        // save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        service.setProgress(url, 2);
        await(() -> last(P + "AudioCache.broadcast.SAVED") != null);

        // After SAVED, an ONLY_IF_CHANGED save must still start AudioCacheSaver, because the
        // change to 2 came in during the earlier save.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        Intent save = shadowOf(app).getNextStartedService();
        assertNotNull(save);
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
    }

    @Test
    public void prefetchMergesAndDeletesTheScreenFile() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setDownloaded(url, true);
        // getFileStreamPath is the app's private files directory, where save wrote the screen's
        // file.
        screenCache.save(app, "Audio605983_cache.dat");
        File screenFile = app.getFileStreamPath("Audio605983_cache.dat");

        AudioCacheService service = service();
        service.setCurrent("audio_cache.dat");
        service.setProgress(base + "/other.mp3", 5);
        // Merging must keep both the screen file's downloaded entry and the other URL's progress
        // of 5, then delete the screen file.
        service.prefetch("Audio605983_cache.dat");
        await(() -> !screenFile.exists());
        assertTrue(service.isDownloaded(url));
        assertEquals(5, service.getItem(base + "/other.mp3").progress);
        // The merged entries live in the cache registered under "audio_cache.dat", and nothing
        // stays registered under the screen file's name.
        assertSame(service.cache, AudioCacheService.getCache("audio_cache.dat"));
        assertNull(AudioCacheService.getCache("Audio605983_cache.dat"));
    }
}
