/*
 * Each command that reaches onStartCommand updates the player type and goes to one handler. PLAY
 * either resumes a paused track, starts one through startTrack, or, for a playlist the service
 * does not hold, sends the request's load intent and waits for handOver. startTrack builds a fresh
 * MediaPlayer for each track and prepares it asynchronously; onPrepared starts it, onCompletion
 * moves on through advance, and onError tears it down. Every state change goes through setState,
 * which copies it into the playlist, broadcasts it, and raises or drops the foreground
 * notification. The static instance is how the playlist managers' hooks reach the running service.
 */
package com.zenvetec.musicedcosta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets under the playlist folder, remote
 * files and live streams by URL, and a remote file that the audio cache holds as downloaded from
 * its local file. Screens bind to it for its state and send it the actions below
 * with startService; it answers with local broadcasts. A playing track keeps the service in the
 * foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Paused is reached only from Playing,
     * through pause().
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_START = "com.zenvetec.musicedcosta.audio.action.START";
    public static final String ACTION_PLAY = "com.zenvetec.musicedcosta.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.zenvetec.musicedcosta.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.zenvetec.musicedcosta.audio.action.STOP";
    public static final String ACTION_NEXT = "com.zenvetec.musicedcosta.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.zenvetec.musicedcosta.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.zenvetec.musicedcosta.extra.TRACK_INDEX";
    /**
     * Read from every command that has it, kept otherwise, and echoed in each state broadcast.
     */
    public static final String EXTRA_PLAYER_TYPE = "com.zenvetec.musicedcosta.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.zenvetec.musicedcosta.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.zenvetec.musicedcosta.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.zenvetec.musicedcosta.extra.TITLE";
    /**
     * A PendingIntent that play() sends so that a playlist manager loads a playlist the service
     * does not hold.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zenvetec.musicedcosta.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.zenvetec.musicedcosta.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.zenvetec.musicedcosta.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.zenvetec.musicedcosta.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.zenvetec.musicedcosta.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.zenvetec.musicedcosta.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.zenvetec.musicedcosta.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zenvetec.musicedcosta.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.zenvetec.musicedcosta.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.zenvetec.musicedcosta.broadcast.ERROR";

    /**
     * The channel is created in onCreate on Android O and later, with low importance, and the
     * foreground notification is posted to it.
     */
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The same id is used for each startForeground, so a new notification replaces the one shown.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the playlist managers' static hooks
    private static AudioService instance;

    /** Start position in ms of the next track that starts; reset to 0 once used. */
    public int startPosition;

    private boolean autoStart;
    private Playlist playlist;
    /**
     * Set by startTrack and not cleared on stop. play() compares it with the playlist's item to
     * decide whether a pause can be resumed.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * True only when the data source is a URL, not an asset or a downloaded file.
     */
    private boolean streaming;
    private int playerType;
    /**
     * Null whenever no track is loaded. Each track gets a new player, and the old one is released
     * first.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    // A PLAY for a playlist the service does not hold waits here until a manager hands it over
    private String pendingPlaylistId;
    /**
     * Index of the track that the waiting PLAY will start; -1 means the playlist's current track.
     */
    private int pendingIndex = -1;
    private String pendingTitle;
    // Hears the screen's manager report that the playlist could not be loaded
    private BroadcastReceiver loadFailedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so that the static hooks, called without a service reference, can find this
        // instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters any load-failure receiver so it does not outlive the service.
        watchLoad(null);
        releasePlayer();
        stopForeground(true);
        // Cleared only if no newer instance has already replaced it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A restart with a null intent, or an intent with no action, does nothing.
        // START_NOT_STICKY keeps the system from recreating the service just to deliver nothing.
        if (action == null) return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        switch (action) {
            case ACTION_PLAY:
                play(intent);
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_NEXT:
                advance(true);
                break;
            case ACTION_PREVIOUS:
                // PREVIOUS with no playlist is ignored. Otherwise the playlist moves back and its
                // new current index is started from the beginning.
                if (playlist != null) {
                    playlist.previous();
                    startTrack(playlist.getCurrentIndex());
                }
                break;
        }
        return START_NOT_STICKY;
    }

    /** Called by a playlist manager, on its worker thread, with a playlist it loaded. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called by a playlist manager, on its worker thread, with a playlist it expanded. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    // The waiting PLAY, if any, plays its track from the playlist with its id
    private static void handOver(final Playlist loaded) {
        // The managers call in on their worker threads, so the hand-over is posted to the main
        // thread, where all of the service's state is changed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist is taken only if its id equals the id of the waiting PLAY and it
                // holds the waiting index. Any other loaded playlist is dropped.
                if (service != null && loaded != null && TextUtils.equals(loaded.id, service.pendingPlaylistId)
                        && loaded.isValidIndex(service.pendingIndex)) {
                    service.pendingPlaylistId = null;
                    service.watchLoad(null);
                    service.setPlaylist(loaded);
                    service.startTrack(service.pendingIndex);
                }
            }
        });
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // An id that differs from the held playlist defers the request. Example: while holding
        // "a", PLAY with id "b" and index 3 stores "b" and 3, sends the load intent and returns; a
        // later handOver of "b" then starts track 3.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            // Played from a finished download: the screen's manager loads the saved playlist
            pendingPlaylistId = id;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            watchLoad(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                // With no load intent the PLAY still waits, in case a manager hands over the
                // playlist on its own.
                if (load != null) load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the waiting request and reports the playlist as
                // missing.
                pendingPlaylistId = null;
                watchLoad(null);
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) index = playlist.getCurrentIndex();
        // Resumes only when paused on the same index with the same item. Otherwise the track
        // restarts from the start, even one that is paused.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (index == -1) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentIndex());
        } else {
            startTrack(index);
        }
    }

    /** Listens for the load failures of the manager with this prefix; null stops listening. */
    private void watchLoad(String managerPrefix) {
        // The old receiver is always dropped first, so at most one is registered at a time.
        if (loadFailedReceiver != null) broadcastManager.unregisterReceiver(loadFailedReceiver);
        loadFailedReceiver = null;
        if (managerPrefix == null) return;
        // Example: the prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
        // "p.broadcast.ERROR".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.STATUS");
                // An ERROR broadcast counts as a failure only when its status ends in "_LOADING";
                // other errors from the manager are ignored.
                boolean failed = intent.getAction().endsWith("PLAYLIST_NOT_LOADED")
                        || status != null && status.endsWith("_LOADING");
                if (pendingPlaylistId != null && failed) {
                    pendingPlaylistId = null;
                    watchLoad(null);
                    broadcastError(getString(R.string.audio_error_playing, pendingTitle != null ? pendingTitle : ""));
                }
            }
        };
        broadcastManager.registerReceiver(loadFailedReceiver, filter);
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Stopping also ends the service, so onDestroy follows and clears the static instance.
        stopSelf();
    }

    /**
     * Moves to the next track in the playlist's order and plays it. At the end with repeat OFF the
     * playlist stays on its last track; then a finished track stops, and a manual NEXT too.
     */
    private void advance(boolean manual) {
        if (playlist == null) return;
        int index = playlist.getCurrentIndex();
        // ONE_TRACK replays the track only when it finishes; a manual NEXT still moves on.
        if (!manual && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(index);
            return;
        }
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // An unchanged index with repeat OFF means the end was reached, so playback stops.
        // Example: on the last of 5 tracks, next() leaves index 4 and the service stops. Any other
        // mode starts whatever index next() left, even the same one.
        if (playlist.getCurrentIndex() == index && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            startTrack(playlist.getCurrentIndex());
        }
    }

    private void startTrack(int index) {
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An index with no item stops playback without a track-changed broadcast.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An empty title shows the uri instead.
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        // The cache under this name is null when it is not pooled, and the remote track is then
        // streamed.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3". With no
                // folder, the uri alone is used.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cache != null && cache.isDownloaded(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync so that screens show it while the player
            // loads.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failure while setting up goes through the same path as a player error: release,
            // Stopped and an error broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition applies to one track only and is cleared even when it is 0.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_error_playing, nowPlayingText));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it and no advance follows.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Playing puts the service in the foreground with a notification built from the current
        // text. Stopped removes it, and Preparing and Paused leave it as it is.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.listening_to, nowPlayingText))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Null becomes "", so the broadcast and the notification never carry null.
     */
    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Local receivers match only if their filter lists CATEGORY_DEFAULT, as the one in
        // watchLoad does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These getters return the action strings so that bound screens can build their own commands.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Swaps the playlist without touching playback; with auto-start on, a stopped service plays it. */
    public void setPlaylist(Playlist playlist) {
        // The current player keeps playing the track it has; only later commands use the new
        // playlist.
        this.playlist = playlist;
        if (autoStart && playlist != null && state == PlaybackState.Stopped) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPrepared() {
        // In these two states the player is not null and is prepared, so its position and duration
        // can be read.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes over the network rather than from a local file. */
    public boolean isStreaming() {
        // Streaming stays set after a stop, so the state check keeps it from being reported then.
        return streaming && state != PlaybackState.Stopped;
    }

    /** Position in ms, -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // A seek before preparing, or after a stop, is ignored and sends no broadcast.
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
