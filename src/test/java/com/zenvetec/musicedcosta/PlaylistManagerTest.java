/*
 * Drives each of the four playlist-manager services the way its screen does and checks the
 * broadcasts each sends back. The intents use action and extra names built from the screen name.
 * run() registers a receiver for five broadcast actions, starts the service with one or more
 * intents, drains the background loopers and then the main one, and returns each broadcast as a
 * short string. call() reaches a manager's static current-playlist methods by reflection, so a
 * test can reset or inspect that playlist between runs.
 */
package com.zenvetec.musicedcosta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Each job runs on all four managers, with the action, extra and broadcast names their screens use. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.zenvetec.musicedcosta.";
    private static final String[] SCREENS = {"Audio605983", "Audio605986", "Audio605987", "Audio605990"};
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the action is specific to the screen; the FILENAME extra name is the same for every
     * manager.
     */
    private Intent intent(String screen, String action, String filename) throws Exception {
        Intent i = new Intent(P + screen + ".PlaylistManager.action." + action, null, context,
                Class.forName(P + screen + "_PlaylistManager"));
        return i.putExtra(P + "PlaylistManager.extra.FILENAME", filename);
    }

    /**
     * Invokes the first declared method with the given name and 0 or 1 parameters. A null arg
     * selects the no-argument form. Void.TYPE selects the one-argument form and passes it null, so
     * call(s, "setCurrentPlaylist", Void.TYPE) clears the playlist.
     */
    private Object call(String screen, String method, Object arg) throws Exception {
        for (Method m : Class.forName(P + screen + "_PlaylistManager").getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == (arg == null ? 0 : 1)) {
                m.setAccessible(true);
                return arg == null ? m.invoke(null) : m.invoke(null, arg == Void.TYPE ? null : arg);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Starts the manager as a screen does, with each intent in turn, and returns "BROADCAST STATUS" for each broadcast it sent. */
    @SuppressWarnings("unchecked")
    private List<String> run(String screen, Intent intent, Intent... more) throws Exception {
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Only these five actions are heard, so a broadcast under any other action would not
        // appear in the result.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(P + "PlaylistManager.extra.STATUS");
                // Keeps the action text after its last dot, plus the STATUS extra when present.
                // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS STALE becomes
                // "PLAYLIST_NOT_LOADED STALE".
                got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        ServiceController<Service> manager = Robolectric.buildService(
                (Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
        for (int i = 0; i < more.length; i++) manager.withIntent(more[i]).startCommand(0, i + 2);
        // Work queued on loopers other than the main one runs first. The main looper is idled
        // after it so that LocalBroadcastManager delivers the broadcasts before the receiver is
        // removed.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return got;
    }

    private Playlist playlist(String screen) {
        // Builds two asset tracks under the id "<screen>/playlist_1"; a null descriptions array is
        // accepted.
        return new Playlist.PlaylistExpander(screen + "/playlist_1", "Songs").expand(new String[] {"a.mp3", "b.mp3"},
                new String[] {"A", "B"}, null, new String[] {"asset", "asset"}).build();
    }

    @Test
    public void loadOfAFreshFileBroadcastsLoaded() throws Exception {
        for (String screen : SCREENS) {
            new Playlist.PlaylistFile(playlist(screen)).save(context, screen + ".json");
            call(screen, "setCurrentPlaylist", Void.TYPE);
            // The playlist is cleared first, so the LOADED broadcast and the getter reflect this
            // load and not a playlist left by an earlier screen.
            assertEquals(screen, List.of("PLAYLIST_LOADED"), run(screen, intent(screen, "LOAD", screen + ".json")));
            Playlist loaded = (Playlist) call(screen, "getCurrentPlaylist", null);
            assertEquals(screen + "/playlist_1", loaded.id);
            assertEquals(2, loaded.size());
        }
    }

    @Test
    public void staleOrMissingFileBroadcastsNotLoaded() throws Exception {
        for (String screen : SCREENS) {
            new Playlist.PlaylistFile(playlist(screen)).save(context, screen + ".json");
            // Backdating the file by two days (2 × 86,400,000 ms) gets it reported as STALE, while
            // the same file left fresh loads.
            context.getFileStreamPath(screen + ".json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            assertEquals(screen, List.of("PLAYLIST_NOT_LOADED STALE"), run(screen, intent(screen, "LOAD", screen + ".json")));
            assertEquals(screen, List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(screen, intent(screen, "LOAD", "none.json")));
            // Overwriting the saved file with text that is not a playlist gives ERROR_LOADING
            // rather than NOT_FOUND.
            try (java.io.OutputStream out = context.openFileOutput(screen + ".json", Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            assertEquals(screen, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(screen, intent(screen, "LOAD", screen + ".json")));
        }
    }

    private Intent expandIntent(String screen) throws Exception {
        // An empty playlist with the same id is made current before the expansion runs.
        call(screen, "setCurrentPlaylist", new Playlist.PlaylistExpander(screen + "/playlist_1", "Songs").build());
        Intent intent = intent(screen, "EXPAND", screen + ".json")
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // All four arrays point at one framework string array, so their lengths match. The
            // expanded size then equals that array's length.
            intent.putExtra(P + "PlaylistManager.extra." + array + "_RES_ID", android.R.array.emailAddressTypes);
        }
        return intent;
    }

    @Test
    public void expandFromResourceArraysBroadcastsExpandedThenSaves() throws Exception {
        for (String screen : SCREENS) {
            // A PLAY of the list's second track waits for the list: it plays from the expanded one
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            audio.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, screen + "/playlist_1")
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)).startCommand(0, 1);
            assertEquals(screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(screen, expandIntent(screen)));
            Playlist expanded = (Playlist) call(screen, "getCurrentPlaylist", null);
            assertEquals(context.getResources().getStringArray(android.R.array.emailAddressTypes).length, expanded.size());
            assertTrue(context.getFileStreamPath(screen + ".json").length() > 0);
            // The audio service was asked to play this id before the list existed. After expansion
            // it holds the very same Playlist instance the manager built.
            assertSame(screen, expanded, audio.get().getPlaylist());
            audio.destroy();
        }
    }

    @Test
    public void expandAfterACancelReportsOneCancel() throws Exception {
        for (String screen : SCREENS) {
            // CANCEL arrives before EXPAND in the same run. The expansion that follows reports
            // only the cancel, with no EXPANDED or SAVED broadcast.
            assertEquals(screen, List.of("ERROR CANCELLED_EXPANDING"),
                    run(screen, intent(screen, "CANCEL", null), expandIntent(screen)));
        }
    }

    @Test
    public void saveWithNoPlaylistBroadcastsErrorSaving() throws Exception {
        for (String screen : SCREENS) {
            // With no current playlist, SAVE reports ERROR_SAVING instead of writing a file.
            call(screen, "setCurrentPlaylist", Void.TYPE);
            assertEquals(screen, List.of("ERROR ERROR_SAVING"), run(screen, intent(screen, "SAVE", screen + ".json")));
        }
    }
}
