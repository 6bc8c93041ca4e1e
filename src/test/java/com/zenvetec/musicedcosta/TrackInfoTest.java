/*
 * Runs the same four track-info tests once for each of three screen classes. setUp makes
 * AsyncTasks run inline, and it makes every asset file descriptor read as one data source tagged
 * with artist, album and year. It also creates AudioService and AudioCacheService, routes
 * bindService to their binders, and then builds the screen. Tests open the "Track info" dialog
 * through a row's context menu and read its text views, treating a hidden view as null.
 * lastBadHtml and lookedUp read each screen's differently named fields by casting. tearDown
 * destroys the screen and the services and resets the data source transform.
 */
package com.zenvetec.musicedcosta;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/** Track info on the screens that look it up through their own LiveInfoListener, TrackInfoCallback,
 * TitleOnlyInfo and NoTrackInfo helpers, and its error paths. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Per screen: the row whose info is shown, its title and description, row 0's title and
     * description (for the asset that cannot be opened), how the live status page fails, and the
     * id of the lookup ("getting track info") dialog.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives nine values in the order of @Parameter indices 0 to 8; the name pattern
        // labels each run by its screen class.
        return Arrays.asList(new Object[][] {
                {Audio605986.class, 1, "Tone E", "A short 659 Hz tone", "Tone D", "A short 587 Hz tone", 200, "Stream page", 3},
                {Audio605987.class, 0, "Tone F", "A short 698 Hz tone", "Tone F", "A short 698 Hz tone", 404, "Not found",
                        Audio605987.DIALOG_GETTING_TRACK_INFO},
                {Audio605990.class, 0, "Tone A5", "A short 880 Hz tone", "Tone A5", "A short 880 Hz tone", 404, "Not found", 3}});
    }

    @Parameter(0) public Class<? extends Activity> screen;
    @Parameter(1) public int row;
    @Parameter(2) public String title;
    @Parameter(3) public String description;
    @Parameter(4) public String title0;
    @Parameter(5) public String description0;
    @Parameter(6) public int liveCode;
    @Parameter(7) public String livePage;
    @Parameter(8) public int lookupDialog;
    /**
     * These four are rebuilt in setUp for every test.
     */
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // Running tasks inline means a lookup finishes before the looper idles, so the dialog
        // already holds its info when the test reads it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every asset the screen opens reads as this one tagged file
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged");
        // Metadata is keyed by the same "tagged" string the transform returns, so every opened
        // asset reports these three tags.
        ShadowMediaMetadataRetriever.addMetadata("tagged", METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("tagged", METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("tagged", METADATA_KEY_YEAR, "1999");
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // AudioService is routed by component name and AudioCacheService by its explicit intent.
        // Either way the screen's bindService receives the already created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        // setup takes the screen through create, start and resume; the idle below runs work it
        // posted, such as service connection callbacks.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so the screen's and the services' receivers must go
        controller.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
        DataSource.reset();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Chooses "Track info" in the row's context menu, as a long press offers it, and returns the dialog that opens. */
    private Dialog trackInfo(int position) {
        RecyclerView list = list();
        // The list is given a fixed 480 by 800 size and laid out so it creates view holders;
        // without this, findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        // Checks that the first menu item's id equals the row position and that its group id is 6.
        assertSame(item, menu.findItem(position));
        assertEquals(6, item.getGroupId());
        // True means the screen handled the selection itself.
        assertTrue(activity.onContextItemSelected(item));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a GONE or INVISIBLE view, so assertNull in the tests means the field is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The screen's lastBadHtml; each screen declares its own. */
    private String lastBadHtml() {
        if (activity instanceof Audio605986) return ((Audio605986) activity).lastBadHtml;
        if (activity instanceof Audio605987) return ((Audio605987) activity).lastBadHtml;
        return ((Audio605990) activity).lastBadHtml;
    }

    /** The item whose info the screen is looking up, under each screen's own name. */
    private AudioItem lookedUp() {
        if (activity instanceof Audio605986) return ((Audio605986) activity).gettingTrackInfo;
        if (activity instanceof Audio605987) return ((Audio605987) activity).trackInfoItem;
        return ((Audio605990) activity).pendingItem;
    }

    @Test
    public void trackInfoShowsArtistAlbumAndYearFromTheAssetTags() {
        Dialog dialog = trackInfo(row);
        // The lookup dialog is gone and no item is pending, so the asset lookup has finished and
        // cleaned up.
        assertNull(shadowOf(activity).getDialogById(lookupDialog));
        assertNull(lookedUp());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(description, text(dialog, R.id.description_text));
        // An asset has no live status, so that field stays hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly() {
        // The adapter's item is changed in place before the menu opens, so the lookup uses a file
        // that cannot be opened and finds no tags.
        item(0).uri = "missing.wav";
        Dialog dialog = trackInfo(0);
        assertEquals(title0, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals(description0, text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedLiveLookupIsRecordedAndShowsNoStatus() throws Exception {
        // A stream server whose status page fails: a page that is no status, or an error
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The body is ASCII, so its character count equals the byte length sent in the header.
            exchange.sendResponseHeaders(liveCode, livePage.length());
            exchange.getResponseBody().write(livePage.getBytes());
            exchange.close();
        });
        server.start();
        Dialog dialog;
        // The server is stopped in finally even if opening the dialog fails; because tasks run
        // inline, the lookup is already done by then.
        try {
            item(row).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
            item(row).stream = AudioItem.StreamType.LIVE;
            dialog = trackInfo(row);
        } finally {
            server.stop(0);
        }
        // The page body is recorded whether the server answered 200 with a page that is no status
        // or 404.
        assertEquals(livePage, lastBadHtml());
        assertEquals(title, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void theLookupDialogWithoutATrackClosesAndSaysSo() {
        // The lookup dialog is shown with no track being looked up; the screen must remove it and
        // show the "unable to get track info" toast.
        activity.showDialog(lookupDialog);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(lookupDialog));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
