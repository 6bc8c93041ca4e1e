/*
 * Robolectric tests that drive AudioService with start intents and check its state through local
 * broadcasts, its getters and the shared Playlist. ShadowMediaPlayer is set to report each source
 * as 1000 ms long with a 10 ms preparation delay, and to record every data source it opens. The
 * receiver reduces each broadcast to one string in events, so a test can compare the exact order
 * of titles, states and errors. setUp builds a three-track playlist of remote URLs and gives it to
 * a created, unstarted service.
 */
package com.zenvetec.musicedcosta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // Duration 1000 ms and preparation delay 10 ms: the 50 ms idle in send covers
            // preparing, and the 1000 ms in finishTrack reaches the end of a track.
            return new ShadowMediaPlayer.MediaInfo(1000, 10);
        });
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.zenvetec.musicedcosta.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Each broadcast becomes one string: the state name, else the now-playing text,
                // else the error message, else "seek N", with N = -1 when the extra is absent.
                String e = i.getStringExtra("com.zenvetec.musicedcosta.extra.STATE");
                if (e == null) e = i.getStringExtra("com.zenvetec.musicedcosta.extra.NOW_PLAYING_TEXT");
                if (e == null) e = i.getStringExtra("com.zenvetec.musicedcosta.extra.ERROR_MESSAGE");
                if (e == null) e = "seek " + i.getIntExtra("com.zenvetec.musicedcosta.extra.SEEK_POSITION", -1);
                events.add(e);
            }
        }, filter);
        // Playlist id "Audio605983/playlist_1", titled "Songs", with tracks A, B and C at three
        // remote URLs, each marked "remote".
        playlist = new Playlist.PlaylistExpander("Audio605983/playlist_1", "Songs").expand(
                new String[] {"http://example.com/a.mp3", "http://example.com/b.mp3", "http://example.com/c.mp3"},
                new String[] {"A", "B", "C"}, null, new String[] {"remote", "remote", "remote"}).build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    /**
     * index -2 sends no TRACK_INDEX extra, while -1 is sent as a real extra. Each start goes
     * through the same controller, so it reaches the same service instance.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index != -2) intent.putExtra("com.zenvetec.musicedcosta.extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Clears events, then advances a full 1000 ms track length, so completion runs and events hold
     * only what follows it.
     */
    private void finishTrack() {
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playWithTrackIndexPlaysThatTrack() {
        send(service.getPlayAction(), 1);
        // The now-playing title is broadcast first, then Preparing, then Playing.
        assertEquals(List.of("B", "Preparing", "Playing"), events);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsLocalFile() {
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setDownloaded("http://example.com/b.mp3", true);
        cache.setFilePath("http://example.com/b.mp3", "/data/audio/b.mp3");
        // Registers a cache that marks b.mp3 as downloaded at a local path; the finally block sets
        // the registration back to null so later tests do not see it.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            send(service.getPlayAction(), 1);
            assertTrue(service.isPlaying() && !service.isStreaming());
            send(service.getNextAction(), -2);
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
        // Track b must open from its local path; after Next, c is not cached and must open from
        // its URL, so isStreaming turns true.
        assertEquals(List.of(DataSource.toDataSource("/data/audio/b.mp3"),
                DataSource.toDataSource("http://example.com/c.mp3")), sources);
        assertTrue(service.isPlaying() && service.isStreaming());
    }

    @Test
    public void pauseResumeSeekNextPreviousStop() {
        send(service.getPlayAction(), 0);
        events.clear();
        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        // Index -1 must resume the paused track rather than restart it, giving exactly Paused,
        // Playing, then the seek event.
        send(service.getPlayAction(), -1);
        service.seekTo(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Paused", "Playing", "seek 300"), events);
        assertEquals(300, service.getCurrentPosition());
        send(service.getNextAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // With the default repeat mode, the last track ends in Stopped and the index stays at 2.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(List.of("Stopped"), events);
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from the last track back to 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays track 0: its title, Preparing and Playing come again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("A", "Preparing", "Playing"), events);

        // From track 0 with repeat OFF, two Nexts reach 1 and 2, and the third goes past the end
        // and must stop.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getNextAction(), -2);
        send(service.getNextAction(), -2);
        send(service.getNextAction(), -2);
        assertTrue(service.isStopped());
    }

    @Test
    public void playFromDownloadLoadsTheSavedPlaylist() throws Exception {
        // With no playlist and no saved file, the intent's TITLE extra names the track in the
        // error.
        service.setPlaylist(null);
        playFromDownload();
        assertEquals(List.of("Unable to play Song C"), events);

        // Once the playlist file exists, the same intent must load it through the manager and play
        // track 2, whose text is "C".
        new Playlist.PlaylistFile(playlist).save(context, "Audio605983_playlist.json");
        playFromDownload();
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("C", service.getNowPlayingText());
    }

    // Sends the PLAY that a finished download fires, then runs the manager load it asks for
    private void playFromDownload() {
        // Carries the track index, the playlist id, a title for errors, the manager prefix and a
        // PendingIntent for the manager's load intent.
        Intent intent = new Intent("com.zenvetec.musicedcosta.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zenvetec.musicedcosta.extra.TRACK_INDEX", 2);
        intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.zenvetec.musicedcosta.extra.TITLE", "Song C");
        intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYLIST_MANAGER_PREFIX", Audio605983_PlaylistManager.getPrefix());
        intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio605983_PlaylistManager.createLoadIntent(context, "Audio605983_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);

        // The service is expected to fire the load PendingIntent, which Robolectric records as a
        // started service; the test hands that intent to a new manager's onHandleIntent.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(Audio605983_PlaylistManager.class).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void errorsStopAndBroadcastTheMessage() {
        // Opening b's URL throws IOException("gone"), so the expected order is title, Stopped,
        // then the error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/b.mp3"), new IOException("gone"));
        send(service.getPlayAction(), 1);
        assertEquals(List.of("B", "Stopped", "Unable to play B"), events);

        events.clear();
        // An ASSET track under a folder named "missing" must also stop with an error naming the
        // track.
        playlist.folder = "missing";
        playlist.getItem(0).stream = AudioItem.StreamType.ASSET;
        playlist.getItem(0).uri = "a.mp3";
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play A", events.get(events.size() - 1));

        events.clear();
        // Without a playlist, PLAY broadcasts only the no-playlist message, with no title or state
        // before it.
        service.setPlaylist(null);
        send(service.getPlayAction(), 0);
        assertEquals(List.of("There is no playlist"), events);
    }
}
