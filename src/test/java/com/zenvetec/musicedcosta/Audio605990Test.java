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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;

/** What only Audio605990 does: its track-info lookups through Audio605990$16..$19. */
@RunWith(RobolectricTestRunner.class)
public class Audio605990Test {
    private ActivityController<Audio605990> controller;
    private Audio605990 activity;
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
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        controller = Robolectric.buildActivity(Audio605990.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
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
        assertEquals("Tone A5", text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A short 880 Hz tone", text(dialog, R.id.description_text));
        assertNull(activity.pendingItem);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly() {
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
        Dialog dialog = trackInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Tone A5", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A short 880 Hz tone", text(dialog, R.id.description_text));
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
            assertEquals("Tone A5", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertNull(text(dialog, R.id.artist_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theLookupDialogWithoutATrackClosesAndSaysSo() {
        activity.showDialog(3); // GETTING_TRACK_INFO_DIALOG, with no pending item
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
