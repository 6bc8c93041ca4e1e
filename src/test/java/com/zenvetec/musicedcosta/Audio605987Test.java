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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;

/** What only Audio605987 does: its track-info lookups through Audio605987$16..$19. */
@RunWith(RobolectricTestRunner.class)
public class Audio605987Test {
    private ActivityController<Audio605987> controller;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private Audio605987 activity;
    private RecyclerView list;

    @Before
    public void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // every asset the screen opens reads as tagged
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged");
        ShadowMediaMetadataRetriever.addMetadata("tagged", METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("tagged", METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("tagged", METADATA_KEY_YEAR, "1999");
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        controller = Robolectric.buildActivity(Audio605987.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @After
    public void stop() {
        // the services' receivers would outlive the test in LocalBroadcastManager
        controller.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
    }

    /** Chooses Track info in the first row's context menu and returns the dialog that opens. */
    private Dialog trackInfo() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        MenuItem item = menu.findItem(0);
        assertEquals(6, item.getGroupId());
        assertTrue(activity.onContextItemSelected(item));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsArtistAlbumAndYearFromTheAssetTags() {
        Dialog dialog = trackInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Tone F", text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A short 698 Hz tone", text(dialog, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly() {
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
        Dialog dialog = trackInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Tone F", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A short 698 Hz tone", text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedLiveLookupRecordsThePageAndShowsNoStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, 9);
            exchange.getResponseBody().write("Not found".getBytes());
            exchange.close();
        });
        server.start();
        try {
            AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
            item.stream = AudioItem.StreamType.LIVE;
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
            Dialog dialog = trackInfo();
            assertEquals("Not found", activity.lastBadHtml);
            assertTrue(dialog.isShowing());
            assertEquals("Tone F", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertNull(text(dialog, R.id.artist_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theLookupDialogWithoutATrackClosesAndSaysSo() {
        activity.showDialog(Audio605987.DIALOG_GETTING_TRACK_INFO);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(Audio605987.DIALOG_GETTING_TRACK_INFO));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
