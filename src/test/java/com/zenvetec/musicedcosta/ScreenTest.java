/*
 * Runs every player screen through user actions, once per class listed in screens(). setUp()
 * creates the audio and cache services and registers their binders, so the screens bind to these
 * very instances. pump() hands each intent a screen starts to the matching service by hand,
 * creating each playlist manager once and calling its onHandleIntent directly. The helpers click
 * views, run toolbar and row context-menu items, fake the downloader's broadcasts and load other
 * playlists, each ending with pump() so the state under test is settled. Sample titles,
 * descriptions, files and types come from string arrays named after the screen class.
 */
package com.zenvetec.musicedcosta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player screens as a user meets them: started as the launcher starts them, with the player,
 * cache and playlist-manager services that they start or bind run by Robolectric's controllers.
 * Each screen adds its class to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    private static final String P = "com.zenvetec.musicedcosta.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio605983.class}, {Audio605986.class}, {Audio605987.class}, {Audio605990.class}});
    }

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    /**
     * Manager instances are keyed by class name and kept for the whole test, so a playlist loaded
     * by one intent is still there for the next.
     */
    private final Map<String, Object> managers = new HashMap<>();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 5000 ms duration, which is why the tests expect "0:05" and
        // a seek bar maximum of 5000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // AsyncTasks run inline on the calling thread, so their results are in place before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.registerCache("audio_cache.dat", null); // the cache pool outlives a test
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        // The binders of the instances created here are returned to the screens' bindService
        // calls. audio and cache are therefore the same objects the screens talk to.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so the screen's receivers must go
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Starts the screen and runs what it starts until it is idle. */
    private Activity start() {
        // setup() takes the screen through create, start and resume.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        pump();
        return activity;
    }

    /** Hands each started service intent to its service: player, cache and playlist managers. */
    private void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        // Loops until no started-service intent remains. The main looper is idled before each poll
        // so that work posted by the previous handler can start further services.
        for (; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) return;
            // Every intent is recorded, bind intents included, so last() and downloader() can look
            // back at them.
            started.add(intent);
            String name = intent.getComponent().getClassName();
            // Robolectric lists bind intents too; the screens bind the cache without an action
            if (intent.getAction() == null) continue;
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    Object manager = managers.get(name);
                    if (manager == null) {
                        manager = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create().get();
                        managers.put(name, manager);
                    }
                    Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    // onHandleIntent runs on the test thread, so the manager's work and its
                    // broadcasts are finished when this call returns.
                    handle.invoke(manager, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private void idle(long ms) {
        // Moves the main looper's clock forward, running timers due within ms, and then delivers
        // any services they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(id, 0);
        pump();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no view holders. The 480 × 800
        // pass lays out only the rows that fit, and a position outside them has no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int positionOf(String title) {
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(row(i), android.R.id.text1).equals(title)) return i;
        }
        throw new AssertionError(title + " is not listed");
    }

    /** A row's context menu, as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu the way a long press on the row would.
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private void choose(int position, int group) {
        select(position, group);
        pump();
    }

    /** Picks a row's context-menu item and leaves what it starts waiting. */
    private void select(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Each item's id must equal the row's position.
                assertEquals(position, item.getItemId());
                // Only the first item in the requested group is used, and the screen must report
                // it as handled.
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no group " + group + " in " + groups(position));
    }

    private void canWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid. With it denied, choosing a sound
        // entry leads the screen to ask for that access first.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent last() {
        return started.get(started.size() - 1);
    }

    private List<Integer> cacheGroups(int position) {
        List<Integer> groups = groups(position);
        // Keeps only ids from 11 up, the download, play, cancel and delete entries that the cache
        // tests compare, and drops the info and sound entries.
        groups.removeIf(g -> g < 11);
        return groups;
    }

    /** Answers the last download started as FileDownloader does; DOWNLOADED writes the file first. */
    private File downloader(String event) {
        Intent download = null;
        for (Intent intent : started) {
            // The last started intent with a TO_PATH extra is used. If there is none, download
            // stays null and the next line fails.
            if (intent.hasExtra(P + "extra.TO_PATH")) download = intent;
        }
        File file = new File(download.getStringExtra(P + "extra.TO_PATH"));
        try {
            file.getParentFile().mkdirs();
            // For DOWNLOADED, a 4044-byte file is written before the broadcast so that the screen
            // finds a real file at the target path.
            if (event.equals("DOWNLOADED")) Files.write(file.toPath(), new byte[4044]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The broadcast copies the download intent and so keeps its extras, including the target
        // path. Clearing the component makes it travel by action to the screen's receivers.
        Intent done = new Intent(download).setComponent(null).setAction(P + "FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        pump();
        return file;
    }

    /** Saves the screen's playlist with these tracks and has its playlist manager load it, as a reload does. */
    private void loadList(String[] files, String[] types) throws Exception {
        // The id is built from the class name's text after "Audio": Audio605990 gives
        // "Audio605990/playlist_1045849_905754_605990".
        String n = screen.getSimpleName().substring(5);
        Playlist list = new Playlist.PlaylistExpander("Audio" + n + "/playlist_1045849_905754_" + n, null)
                .expand(files, files, null, types).build();
        new Playlist.PlaylistFile(list).save(app, screen.getSimpleName() + "_playlist.json");
        Method load = Class.forName(screen.getName() + "_PlaylistManager").getDeclaredMethod("createLoadIntent",
                android.content.Context.class, String.class);
        load.setAccessible(true);
        // The manager's own load intent is started through the application, so pump() delivers it
        // as it would a reload from the screen.
        app.startService((Intent) load.invoke(null, app, screen.getSimpleName() + "_playlist.json"));
        pump();
    }

    /** A row with a remote track: the sample list's, or one loaded for a screen whose sample list has none. */
    private int remoteRow() throws Exception {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            // Returns the first downloadable track in the sample list.
            if (item(i).isDownloadable()) return i;
        }
        // If the sample list has none, a two-track list is loaded whose second track is remote, so
        // row 1 is returned.
        loadList(new String[] {"tone_a.wav", "https://example.com/audio/sample_episode.mp3"}, new String[] {"asset", "remote"});
        return 1;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** The screen's sample data: "titles", "descriptions", "files" or "types". */
    private String[] sample(String kind) {
        return app.getResources().getStringArray(sampleId(kind));
    }

    private int sampleId(String kind) {
        // Looks up an array named "<class>_track_<kind>", such as Audio605983_track_titles;
        // getIdentifier gives 0 when no such array exists.
        return app.getResources().getIdentifier(screen.getSimpleName() + "_track_" + kind, "array", app.getPackageName());
    }

    private String title(int i) {
        return sample("titles")[i];
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void listsTheTracks() {
        start();
        String[] titles = sample("titles");
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), android.R.id.text1));
            assertEquals(sample("descriptions")[i], text(row(i), android.R.id.text2));
        }
        // Before anything plays, the track title shows the no_track string.
        assertEquals(string(R.string.no_track), shown(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        start();
        // performClick alone does not deliver the play intent; pump() hands it to the audio
        // service.
        row(1).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(title(1), audio.getCurrentItem().title);
        assertEquals(title(1), shown(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // While a track plays, the pause button is shown in place of play.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousNext() {
        start();
        // Pressing play with no track chosen starts the first track.
        click(R.id.play);
        assertEquals(title(0), audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals(title(1), audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(title(0), audio.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void seekBarSeeksAndShowsTheTimes() {
        start();
        click(R.id.play);
        assertEquals("0:05", shown(R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // Reporting the change as coming from the user makes the player seek to 3000 ms, as the
        // next lines check.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle(0);
        assertEquals(3000, audio.getCurrentPosition());
        assertEquals("0:03", shown(R.id.time_current));
        // After a second of playback the progress has moved past 3000, and the current-time label
        // follows it.
        idle(1000);
        assertTrue(seekBar.getProgress() > 3000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), shown(R.id.time_current));
    }

    @Test
    public void timeBlinksWhilePaused() {
        start();
        click(R.id.play);
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // While paused, the current time toggles every 500 ms, starting hidden. Playing again
            // leaves it visible.
            idle(500);
            seen.add(time.getVisibility());
        }
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), seen);
        click(R.id.play);
        idle(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreSaved() {
        start();
        // The first press of each indicator reports the new mode in a toast: shuffle on, then
        // repeating the current song.
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        // Destroying and restarting the screen shows that the modes chosen in the menu were saved,
        // not just held by the activity.
        tearDown();
        start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // From ALL, the repeat button moves to OFF, and pressing play passes that mode to the
        // service's playlist.
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsTheListWithASpinner() {
        start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Only a screen whose sample types and files can be expanded offers Refresh.
        if (!Playlist.isExpandable(app, sampleId("types"), sampleId("files"))) {
            assertNull(menu.findItem(R.id.refresh)); // a fixed list offers no Refresh
            return;
        }
        // Cleared so that the first intent after the Refresh tap is the manager's EXPAND.
        started.clear();
        menu.performIdentifierAction(R.id.refresh, 0);
        // Between the tap and the manager's reply, the Refresh item shows an action view as a
        // spinner. pump() delivers EXPAND, and its result removes the spinner.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        pump();
        assertTrue(started.get(0).getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(sample("titles").length, list().getAdapter().getItemCount());
    }

    @Test
    public void stopAndGoToCurrentTrack() {
        start();
        row(0).performClick();
        pump();
        menu(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", shown(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheTrack() {
        start();
        // Group 6 is the track-info entry; idle(0) runs the dialog's posted work before the dialog
        // is read.
        choose(positionOf(title(1)), 6);
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title(1), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(sample("descriptions")[1], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The sample tracks have no artist, so the artist line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoStillLoadingIsShownAfterTheScreenTurns() {
        start();
        // An executor that drops its tasks leaves the lookup unfinished, so the screen turns while
        // the lookup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        select(positionOf(title(1)), 6);
        // the screen turns while the lookup runs; the new one prepares the spinner again, as the
        // framework restores it, before its playlist is loaded again
        controller.recreate();
        activity = controller.get();
        // Inline running is restored before the dialog is prepared, so the new screen's lookup
        // completes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.showDialog(3);
        pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title(1), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void ringtoneAsksForBothPermissionsFirst() {
        start();
        // With write-settings access denied, choosing the ringtone entry (group 1) first shows a
        // dialog asking for it.
        canWrite(false);
        choose(positionOf(title(0)), 1);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The dialog's positive button opens the system page for allowing write settings, started
        // for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWrite(true);
        // Returning from that page with access granted moves on to the storage permission request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once storage is granted, SetRingtoneService starts with the ringtone type and the chosen
        // track.
        pump();
        Intent set = last();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(title(0), ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void alarmAndNotificationSoundsAreSetOnceAllowed() {
        start();
        canWrite(true);
        // With both permissions allowed, no dialog or request appears and each entry starts
        // SetRingtoneService at once: group 3 for an alarm, group 2 for a notification.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(positionOf(title(1)), 3);
        assertEquals(RingtoneManager.TYPE_ALARM, last().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        choose(positionOf(title(1)), 2);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, last().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void downloadCancelAndDeleteFollowTheCacheState() throws Exception {
        start();
        int episode = remoteRow();
        // Row 0 offers no download. The remote row offers download and play (11), download (12)
        // and play (14).
        assertFalse(groups(0).contains(12));
        assertTrue(groups(episode).containsAll(Arrays.asList(11, 12, 14)));
        // The menu entries follow the cache state. While downloading, the row offers cancel (13)
        // and play. A cancelled download returns to 11, 12 and 14. A finished download offers
        // delete (19) and play, and deleting removes the file and brings back 11, 12 and 14.
        choose(episode, 12);
        assertEquals(Arrays.asList(13, 14), cacheGroups(episode));
        choose(episode, 13);
        assertTrue(last().getAction().endsWith("FileDownloader.action.CANCEL"));
        downloader("CANCELLED");
        assertEquals(Arrays.asList(11, 12, 14), cacheGroups(episode));
        choose(episode, 12);
        File file = downloader("DOWNLOADED");
        assertEquals(Arrays.asList(19, 14), cacheGroups(episode));
        choose(episode, 19);
        assertFalse(file.exists());
        assertEquals(Arrays.asList(11, 12, 14), cacheGroups(episode));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        start();
        int episode = remoteRow();
        choose(episode, 11);
        // Download and play waits for the DOWNLOADED broadcast before playing, and then plays the
        // local file rather than streaming.
        assertFalse(audio.isPlaying());
        File file = downloader("DOWNLOADED");
        assertTrue(audio.isPlaying());
        assertEquals(item(episode).title, audio.getCurrentItem().title);
        assertFalse(audio.isStreaming());
        assertTrue(file.exists());
    }

    @Test
    public void cacheSyncOnConnectStopsTracksThatNoLongerPlay() throws Exception {
        start();
        String uri = item(remoteRow()).uri;
        // While the screen is stopped, the cache marks the track PLAYING even though the player is
        // not playing it.
        controller.pause().stop();
        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
        // When the screen restarts and reconnects, the track's cache state turns to STOPPED.
        controller.restart().resume();
        pump();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(uri).state);
    }

    @Test
    public void playingRowOffersPauseStopAndRestart() throws Exception {
        start();
        int episode = remoteRow();
        // Another track plays first, so group 14 switches the player to the episode.
        row(0).performClick();
        pump();
        choose(episode, 14);
        assertEquals(item(episode).title, audio.getCurrentItem().title);
        // The row now playing offers pause (16), stop (17) and restart (18). Once paused, resume
        // (15) takes the place of pause.
        assertTrue(groups(episode).containsAll(Arrays.asList(16, 17, 18)));
        idle(2000);
        choose(episode, 16);
        assertTrue(audio.isPaused());
        assertTrue(groups(episode).containsAll(Arrays.asList(15, 17, 18)));
        // The pause kept the two seconds of playback, and restart rewinds to 0.
        assertTrue(audio.getCurrentPosition() >= 2000);
        choose(episode, 18);
        assertEquals(0, audio.getCurrentPosition());
        choose(episode, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void withoutAPlaylistNextAndPreviousSaySo() {
        // There is no pump() here, so the playlist manager never receives its load intent and an
        // expandable screen has no playlist when Next is tapped.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        activity.findViewById(R.id.next).performClick();
        // A fixed list is built with the screen; only one its playlist manager loads can be missing
        boolean expandable = Playlist.isExpandable(app, sampleId("types"), sampleId("files"));
        assertEquals(expandable ? string(R.string.error_no_playlist) : null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamIsRefusedAsARingtone() throws Exception {
        start();
        loadList(new String[] {"https://radio.example.com/live"}, new String[] {"live"});
        canWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A live track's menu holds only track info and the three sound entries, with no download
        // or play entries.
        assertEquals(Arrays.asList(6, 1, 2, 3), groups(0));
        choose(0, 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, string(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // The refusal appears in a toast naming the ringtone, and no intent for SetRingtoneService
        // is ever started.
        assertFalse(started.stream().anyMatch(i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName())));
    }

    @Test
    public void anEmptyListHasNothingToPlay() throws Exception {
        start();
        // An empty track list loads and leaves no rows.
        loadList(new String[0], new String[0]);
        assertEquals(0, list().getAdapter().getItemCount());
        click(R.id.play);
        // Pressing play then puts the no-playlist error in the track title, and nothing plays.
        assertEquals(string(R.string.error_no_playlist), shown(R.id.track_title));
        assertFalse(audio.isPlaying());
    }
}
