package com.zenvetec.musicedcosta;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;

/** What only Audio605986 does: track info through its $16..$19 helpers, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class Audio605986Test {
    private Audio605986 activity;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        activity = Robolectric.buildActivity(Audio605986.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Chooses "Track info" in the row's context menu, as a long press offers it. */
    private void trackInfo(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(6, item.getGroupId());
        assertTrue(activity.onContextItemSelected(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        // Every asset the screen opens reads as this one tagged file
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged");
        DataSource tagged = DataSource.toDataSource("tagged");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_YEAR, "1999");
        trackInfo(1);
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone E", text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("Record", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A short 659 Hz tone", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTitleOnly() {
        item(0).uri = "missing.wav";
        trackInfo(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone D", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
    }

    @Test
    public void aFailedLiveLookupIsRecordedAndShowsTheTitleOnly() throws Exception {
        // A stream server that answers its status page with a page that is no status
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, 11);
            exchange.getResponseBody().write("Stream page".getBytes());
            exchange.close();
        });
        server.start();
        try {
            item(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
            item(1).stream = AudioItem.StreamType.LIVE;
            trackInfo(1);
        } finally {
            server.stop(0);
        }
        assertEquals("Stream page", activity.lastBadHtml);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone E", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void theSpinnerWithNoTrackClosesAndSaysSo() {
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
