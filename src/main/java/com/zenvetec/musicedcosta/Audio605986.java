/*
 * Runs a screen that lists audio tracks, with playback controls above the list. In onStart it
 * binds to AudioService for playback and to AudioCacheService for downloaded copies, and onStop
 * unbinds both. While started it listens through LocalBroadcastManager for the player's state,
 * position and title broadcasts and for the playlist manager's load and expand results. The
 * playlist is built straight from resources, or Audio605986_PlaylistManager loads it from a JSON
 * file, expands it when it can't, and saves it back. Each new playlist gets the shuffle and repeat
 * modes stored in shared preferences and goes to the service whenever the service holds the same
 * playlist. Row context menus set system sounds after permission checks, share tracks, show track
 * info through dialog 3 (spinner) and dialog 2 (result), and manage cached downloads.
 */
package com.zenvetec.musicedcosta;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity for Audio list - "605986"
 */
public class Audio605986 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set first thing in onCreate. onStart registers all three receivers through it and onStop
     * unregisters them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means not resolved yet. onCreate fills it from AccentColors.resolveId, and the share
     * actions use it to name the app when no track description is available.
     */
    int appTitleId = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, restored from saved state. Several paths compare it with
     * the no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;

    /**
     * Null until playerConnection connects, and cleared only in onDestroy. After onStop it can
     * still point at the old service while serviceBoundFlag is false, which is why playTrack
     * checks the flag and binds again.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private CacheInfo cacheInfo;

    /**
     * These describe the current request we are dealing with, so we can continue the
     * request after getting the user's permission.
     * The sound type is 1 for ringtone, 2 for notification, 3 for alarm; the request code
     * holds the track index.
     */
    private int pendingTrackIndex = -1;
    /**
     * -1 in both pending fields means no sound request is waiting. onActivityResult resumes a
     * request only when both fields are set, and every end of a request (grant, refusal, cancel,
     * or completion) resets both to -1.
     */
    private int pendingSoundType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until cacheConnection connects, and set back to null in onStop. The download and delete
     * menu actions fall back to starting AudioCacheService with an intent when it is null, so
     * those actions still work unbound.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task starts each time the cache service connects, and onStop cancels it so it doesn't
     * run against an activity that has let go of its services.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once, in onCreateDialog(2), and kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState saves it,
     * onPrepareDialog reapplies it after layout, and it is reset to 0 whenever new track info
     * arrives, so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Content of dialog 2. onPrepareDialog hides the heading, rule and text of any of these that
     * is null or empty, and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, set from the context menu before dialog 3 opens. It is
     * saved as a Parcelable, and a non-null value after recreation makes onCreate load the
     * playlist with a max age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata fetch, kept so that cancelling the spinner or destroying the activity
     * can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a live item's uri by differsFromLastBad; when they are equal the live fetch is
     * skipped and an empty result is shown. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True once a bind to AudioCacheService has been requested (onStart stores bindService's
     * result here). onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    private boolean retaining;
    /**
     * True when the track resources need the playlist manager to expand them. It picks the load
     * path in onCreate, makes onStop save the playlist file, and makes onRestart reload or
     * re-expand.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the next service connection or refreshList plays
     * track 0 and then clears it.
     */
    private boolean refreshPending;
    /**
     * True while dialog 2 is meant to be up; its OK button or cancel clears it. It survives
     * recreation, and when set it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. When the service already holds the same playlist it may be
     * replaced by the service's object, so later changes to the index or modes reach both at once.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The control views below are looked up lazily, and onStop clears seekBar and trackTitleView
     * so they are found again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int primaryColor = 0xDFFFFFFF; // default to semi-transparent white
    private int secondaryColor = 0xDFFFFFFF; // default to semi-transparent white
    /**
     * A single Toast is reused, so a new message replaces the text of one already showing instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Non-null only after onCreateOptionsMenu has run with showRefresh set; the refresh animations
     * do nothing to the menu without it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing; // true if the progress animation should start once the menu item exists
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean showRefresh;

    /**
     * These menu switches are fixed in this class. onCreateItemContextMenu uses them to offer
     * entries, and onContextItemSelected checks them again before acting.
     */
    private boolean allowRingtoneMenu = true;
    private boolean allowNotificationMenu = true;
    private boolean allowAlarmMenu = true;
    private boolean allowShareMenu = false;
    private boolean showShareIcon = false;
    /**
     * Flipped on every blink tick, so the current-time view alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBoundFlag = false;
    /**
     * Set as soon as bindService is called, so onStart doesn't bind twice while a connection is
     * still pending, and onStop unbinds even if the connection never arrived.
     */
    private boolean bindRequested = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper. showTrackInfo
     * and the info dialog use it to run their UI changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. The first of the
     * service connection or refreshList that can use it consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player binding. On connect it adopts or seeds the service's playlist, resumes the paused
     * blink, and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder holding a reference to the service, so this cast works
            // only when the service runs in the same process.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBoundFlag = true;
            // Refreshes the controls from the service state first, so the blink and playlist steps
            // below act on current views.
            updateConnectedUi();

            // If we are paused, start the blinker
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Without a local playlist there is nothing to merge, so the service's playlist and
            // any pending auto-play are left alone until a playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds this playlist, use the service's copy
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The local copy is dropped in favour of the service's object, so the list
                        // shows the track index and state the service is actually using.
                        playlist = servicePlaylist;
                        // startPosition 0 and autoStart off make the next
                        // play start the track from the beginning.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it is given the local playlist, ready to start
                    // from the beginning without playing on its own.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // autoPlayTrack = a track number to play, specified in intent
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                // otherwise, if refresh is pending, next is first track
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Runs whether or not a playlist was merged, so the shuffle and repeat icons match the
            // stored preferences as soon as the player connects.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference, so callers that
            // null-check it may still reach the disconnected service.
            serviceBoundFlag = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same LocalBinder pattern as the player binding, so this also works only in the same
            // process.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // Load the persistent cache data
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.prefetch("Audio605986_cache.dat");
            // Bring the rows' cache states in line with the player and the files
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio605986.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onStop sets audioCacheService to null itself; an unexpected disconnect only clears
            // the flag and cacheInfo.
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Each tick toggles the current-time view, so a paused position blinks. stopBlink stops the
     * timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text, then schedules itself again one second later only while
     * the service is still playing, so the loop ends by itself on pause or stop. A position of -1
     * is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Continue updating
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item: the title, then the album, artist and year that are present
     * in parentheses, then the uri for remote items. For example title "Song", no album, artist
     * "A", year "1999" gives "Song (A, 1999)". Without a title only the uri is used. The result
     * always passes through the listening_to format, even for a null item.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed parent key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Entry point for setting a track as ringtone (1), notification (2) or alarm (3) once
     * write-settings access is known. If storage permission is missing it asks for it, showing a
     * rationale first when the system says to, with the sound type as the request code. Otherwise
     * it sets the sound at once and clears the pending fields.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType; // Copy to global
        pendingTrackIndex = trackIndex; // Copy to global

        // Without the permission, the request code is the sound type (1 to 3).
        // onRequestPermissionsResult maps that code back to a ringtone type and reads the track
        // index from pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale path: OK asks for the permission, while Cancel, any other button and a
                // back-press cancel all clear the pending request, so a stale index is never
                // applied later.
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the permission
                                ActivityCompat.requestPermissions(Audio605986.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Permission has already been granted
            switch (soundType) {
                // Maps the menu's sound codes to RingtoneManager types. Any other code does
                // nothing, but the pending fields are still cleared below.
                case 1: // ringtone
                    setRingtoneItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification
                    setRingtoneItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm
                    setRingtoneItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio605986_PlaylistManager to load the saved playlist JSON, passing the max file age.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate passes one day, or 0 while track info is shown or pending;
     * onRestart passes one day.
     */
    private void loadPlaylistWithMaxAge(long maxAgeOfFileMilliseconds) {
        Intent intent = new Intent("com.zenvetec.musicedcosta.Audio605986.PlaylistManager.action.LOAD", null, this,
                Audio605986_PlaylistManager.class);

        intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILENAME", "Audio605986_playlist.json");
        intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeOfFileMilliseconds);
        startService(intent);
    }

    void showTrackInfo(final AudioItem ai, final LoadResult metadata) {
        // The pending fetch is cleared at once, before the posted UI work runs, so
        // onSaveInstanceState in between won't save it as still pending.
        metadataTask = null;
        gettingTrackInfo = null;

        Handler handler = this.handler;
        if (handler != null) {
            // Posted to the handler so the dialog calls run on the activity's looper whatever
            // thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String html = "";
                    // LoadResult.empty() is compared by identity, so only that shared empty
                    // object, or null, skips the listener statistics.
                    if (metadata != null && metadata != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // For example item title "Radio" and song title "Tune" give "Radio",
                            // two line separators, then "Tune".
                            trackInfoTitle = ai.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }

                        int status = metadata.status;
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow on separate lines and end up in trackInfoShoutcast.
                        html = getString((status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                    }

                    trackInfoShoutcast = html;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    // The new content always opens at the top, and showingTrackInfo is set before
                    // showDialog(2) so onPrepareDialog fills the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(ai.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it with the dimmer secondary
     * colour. SHUFFLE keeps the current drawable and tints it with the primary colour.
     */
    private void setShuffleIndicatorColor(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, shuffling it when the mode is SHUFFLE, and
     * then to the service's copy. The mode is stored under KEY_PLAYLIST_MODE and a toast is shown
     * only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service copy already has the local order it is not shuffled again, so
                // if the two are the same object a second shuffle won't undo the first alignment.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        setShuffleIndicatorColor(shuffleMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode called right after this (for
                // example in onPrepareOptionsMenu) sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any other mode show the plain repeat icon in the secondary colour, ONE_TRACK shows
     * the repeat-one icon in the primary colour, and ALL_TRACKS shows the plain icon in the
     * primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon, stores it
     * under KEY_REPEAT_MODE with a synchronous commit, and shows a toast only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the button argument. A
     * back-press or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(confirmMessage).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible when both views exist. Pause is shown only when
     * playing is true and the service holds this activity's playlist, so another playlist playing
     * still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False with no cache service or a null or empty name; otherwise checks that the file at the
     * service's path for that name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Does nothing until currentTimeView has been looked up, because setCurrentTime or the blink
     * tick is what fills it.
     */
    void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Audio605986TrackInfoCallback and Audio605986TitleOnlyInfo call this once the track info
    // fields are set: the dialog opens at the top, as showTrackInfo does.
    void populateTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Audio605986TrackInfoCallback and Audio605986TitleOnlyInfo call this before dialog 2 is
    // shown: the finished lookup is cleared, as showTrackInfo does.
    void prepareTrackInfoDialog() {
        metadataTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Stores the first fully visible row (0 when none is) in the activity's own preferences, along
     * with the playback state and current track. refreshList reads "listIndex" back to restore the
     * scroll.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service is playing this playlist it
     * enables seeking and shows the duration, position and title; otherwise it resets everything
     * to an idle "no track" state and redraws the list so no row keeps a playing mark.
     */
    private void updateConnectedUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing or the no_track text is shown, so an
                    // error message from the service isn't overwritten on each refresh.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Ensure we're updating the display
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. It seeks only for user drags and only while this
                // playlist is playing, but the time text follows any drag once the service is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // If we're playing, jump to the position; in any case update
                                // the seek bar's text.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // recyclerView is set in onCreate, so it is non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. If access was granted, the pending request
        // continues through setSoundWithPermission, which may still ask for storage permission; if
        // it was refused, the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keys in the shared preferences file from getPrefs, holding the enum names of the shuffle and
     * repeat modes.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        // A named app-wide file, separate from the activity's own preferences that savePosition
        // and refreshList use.
        return getSharedPreferences(ANDROMO_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, or OFF when the key is missing. The stored string must be a
     * RepeatMode name, since valueOf throws on anything else. The playlist and service fallbacks
     * are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        // Set a default if the preferences aren't available
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and valueOf requiring a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Set a default if the preferences aren't available
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * False when either side is missing. Many service commands here depend on this check, so a
     * service busy with another playlist is left alone.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) writing system settings needs no runtime grant, so this is always true
        // there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE counts
        // as no phone, which hides the ringtone entry and rejects ringtone requests.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the menu exists, only the refreshing flag is set; onCreateOptionsMenu starts the
     * animation once the item is found, and the flag survives recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * A null uri gives false, so a live item without a uri goes down the same path as the last bad
     * one and shows empty info.
     */
    private boolean differsFromLastBad(String pageString) {
        return pageString != null && !pageString.equals(lastBadHtml);
    }

    /**
     * Shown when write-settings access is missing. OK opens the system screen for this package
     * with REQUEST_WRITE_SETTINGS, and onActivityResult picks the request up from the pending
     * fields. Cancel or back clears them.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingSoundType = soundType; // Copy to global
        pendingTrackIndex = trackIndex; // Copy to global

        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the system settings screen for permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenvetec.musicedcosta"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the track the service is on
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service already has a different playlist from both the local one and the new
        // one, the method returns and the service keeps its own. Otherwise the new playlist's
        // current index follows the service: it keeps the service's index while the item there is
        // the one playing, and if not it looks the playing item up in the new list by item, then
        // by uri. For example an index of -1 with the playing uri at row 4 of the new list gives
        // 4.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds exactly the local playlist, no index matching is needed
                // and only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isn't valid for the new list (such as -1 when the item is
                    // gone) leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs even when the service had no playlist, so a freshly loaded list always becomes
            // the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows a simple Toast message.
     *
     * @param message A string containing the message to show.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass an optional message straight
        // through.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the control bar buttons by view id; prev and next act on the local playlist
        // when the service isn't playing it.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always hands the local playlist to the service first, so pressing play
                    // switches the service away from any other playlist, starting at the current
                    // index or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.zenvetec.musicedcosta.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    // Track the event
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service is playing this playlist it moves tracks itself; otherwise only
                // the local selection moves and the list is redrawn, with nothing played.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles by the stored mode rather than the playlist's, so the icon and
                // preference stay in step.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);

            // Track the event
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected decodes. The track info entry (group 6) is added only when the row
        // has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtoneItem.
            if (allowRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Groups 11-19 are the cache and playback actions of a cacheable track that is not a
            // live stream, offered by its cache entry and the player's state.
            if (ai != null && ai.isDownloadable() && !ai.stream.isLive()) {
                // A row with no cache entry, or no bound cache service, gets CacheItem.empty(), so
                // the cache menu is built from an empty state.
                CacheItem cacheItem = audioCacheService != null && audioCacheService.isCached(ai.uri) ?
                        audioCacheService.getItem(ai.uri) : CacheItem.empty();
                // audioService is non-null whenever current is true, because
                // isPlayingCurrentPlaylist needs the service.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                PlaylistAdapter.addCacheMenuItems(menu, position, cacheItem, current && audioService.isPlaying(),
                        current && audioService.isPaused());
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 doesn't come from a track row, so the superclass handles it.
        if (id == -1) { // no track menu item selected
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // ring
                if (allowRingtoneMenu) {
                    // With write access the flow goes straight to the storage check; without it
                    // the write-settings dialog comes first, and onActivityResult resumes from the
                    // pending fields.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;

            case 2: // notification
                if (allowNotificationMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;

            case 3: // alarm
                if (allowAlarmMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;

            case 4: // share
                if (allowShareMenu) {
                    Intent intent = null;
                    String description = "";
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            description = describeItem(ai);
                            // If describeItem gives an empty string, the app's name from
                            // appTitleId is used in the listening_to text instead.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AccentColors.getName(this, appTitleId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        // Launch the intent
                        startActivity(intent);
                    }
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        ai.stream.isLive();
                        // Only the item is recorded here. showDialog(3) shows the spinner, and
                        // onPrepareDialog(3) starts the fetch for this item.
                        this.gettingTrackInfo = ai;
                        showDialog(3);
                    }
                }
                break;

            case 11: // download for offline use, then play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null && ai.isDownloadable() && !ai.stream.isLive()) {
                        // Download, then play. A PLAY intent for AudioService with the track
                        // index, playlist id and a pending playlist reload is wrapped in a
                        // PendingIntent that the cache service fires when the download ends. Fresh
                        // request codes from IdGenerator keep each PendingIntent separate, since
                        // PendingIntents that differ only in extras would otherwise match.
                        int requestCode = IdGenerator.next();

                        // Create a PendingIntent for an AudioService intent
                        Playlist p = playlist;
                        String title = ai.title;
                        Intent intent = new Intent("com.zenvetec.musicedcosta.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.zenvetec.musicedcosta.extra.TRACK_INDEX", id);
                        intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio605986_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.zenvetec.musicedcosta.extra.TITLE", title);
                        }

                        // Include a PendingIntent for a PlaylistManager intent that reloads
                        // the playlist file
                        Intent plIntent = Audio605986_PlaylistManager.createLoadIntent(this, "Audio605986_playlist.json");
                        PendingIntent playlistIntent = PendingIntent.getService(this,
                                IdGenerator.next(), plIntent, 0);
                        intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent,
                                0);
                        // If no PendingIntent can be made the download isn't started and the item
                        // still counts as handled.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When bound, the service is called directly; when not, AudioCacheService
                        // is started without a binding so the download keeps running after this
                        // activity stops.
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.uri, false, true, pendingIntent);
                        } else {
                            // Start the download service without binding, so it continues
                            // running in background.
                            Intent downloadIntent = new Intent("com.zenvetec.musicedcosta.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", ai.uri);
                            downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }

                        // Track the event
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Downloads without playing: the same bound or started-service choice as above, with
            // AUTOPLAY false.
            case 12: // download without playing
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null && ai.isDownloadable() && !ai.stream.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(ai.uri);
                        } else {
                            Intent intent = new Intent("com.zenvetec.musicedcosta.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound service; without it this does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;

            case 14: // play from here
            case 15:
                playTrack(id);

                // Track the event
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                // Pause and stop act only on the row that is the current track of this playlist
                // inside the service, so a long-press on another row can't pause the player.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                        playlist.isCurrentIndex(id) == true) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                        playlist.isCurrentIndex(id) == true) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // restart
                // Restart: for the current row of this playlist the player seeks to 0 and the
                // stored progress is reset. For any other row only the stored progress is reset,
                // and only when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean play = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            play = true; // this track is the current one
                        }
                    }

                    if (play) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19: // delete from device
                // Deletes the cached copy through the bound service, or through a started
                // AudioCacheService intent when unbound.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                        } else {
                            Intent intent = new Intent("com.zenvetec.musicedcosta.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        // The share item becomes an always-shown action with an icon, or is removed. The refresh
        // item is kept only when showRefresh is set, and a refresh requested before the menu
        // existed starts its animation here.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (showRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same content layout used in onCreate once the superclass's
        // delayed ad step has run.
        AdManager.loadBanner(Audio605986.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false fall through to the superclass, and its answer becomes
        // this method's answer. Both shuffle items always fall through after applying their mode.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.refresh:
                // The scroll row is saved first so refreshList can restore it when the expanded
                // playlist arrives through PLAYLIST_EXPANDED.
                savePosition();
                expandPlaylist();

                // Track the event
                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share:
                String description = "";
                // Share prefers the service's now-playing text while a track is prepared, skipping
                // the no_track text and adding the uri for remote items. Otherwise it describes
                // the local current item, and as a last resort names the app.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += ai.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        description = describeItem(ai);
                    }
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AccentColors.getName(this, appTitleId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                // Launch the intent
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (result == false) {
            if (super.onOptionsItemSelected(item) == false) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and current track are saved each time the activity leaves the
        // foreground.
        savePosition();
        retaining = false;
    }

    /**
     * Plays a row: sets the local current index, then proceeds only when the adapter has an item
     * at that row and the service reference exists. The play intent doubles as the bind intent
     * when not bound, and in that case the UI refresh is left to playerConnection. trackTitleView
     * is cleared so the next title update looks the view up again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenvetec.musicedcosta.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBoundFlag) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateConnectedUi();
        }
    }

    private void setTrackTitle(String title) {
        // Remember what was put in the text field, in case we need it later
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * -1 takes the primary colour from the toolbar theme's foreground and otherwise uses the given
     * colour; with no toolbar theme the primary colour keeps its previous value. The secondary
     * colour is that colour dimmed by the theme. Primary tints the transport buttons and time and
     * title texts, secondary tints the shuffle and repeat icons until the mode icons recolour
     * them.
     */
    private void applyToolbarColors(int defaultColor) {
        ImageView v;
        if (defaultColor == -1) {
            // Take the text color from the toolbar theme
            int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, id));
            }
        } else {
            primaryColor = defaultColor;
        }

        secondaryColor = primaryColor;
        int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getTheme(this, id), primaryColor);
        }

        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.zenvetec.musicedcosta.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenvetec.musicedcosta.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts, but only while the service is playing this activity's playlist,
     * so events from another playlist don't touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zenvetec.musicedcosta.broadcast.STATE_CHANGED".equals(action)) {
                // Handle state changed
                String stateString = intent.getStringExtra("com.zenvetec.musicedcosta.extra.STATE");
                intent.getIntExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        // Preparing clears the previous track's position at once and shows pause,
                        // so the bar doesn't show the old time while the new track loads.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show pause, not play
                        updatePlayPauseButtons(true);

                        stopBlink();

                        // Reset views so we don't see the time from the last track
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing does a full refresh, which also restarts the progress loop and
                        // sets the duration.
                        updateConnectedUi();

                        // Show pause, not play
                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;

                    case Paused:
                        // Show play, not pause
                        updatePlayPauseButtons(false);

                        // Start the blink timer while paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopBlink();

                        // A real title is blanked on stop, but the no_track text is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update the audio list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenvetec.musicedcosta.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only once the seek bar has been looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.zenvetec.musicedcosta.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.zenvetec.musicedcosta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the title to "No track" if there is no now playing text
                String nowPlayingText = intent.getStringExtra("com.zenvetec.musicedcosta.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new non-empty text
                // turns into a blank title unless no_track is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If stopped and the track title is not "No track", clear it
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zenvetec.musicedcosta.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.zenvetec.musicedcosta.broadcast.ERROR".equals(action)) {
                // Handle error message
                String errorMessage = intent.getStringExtra("com.zenvetec.musicedcosta.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. On load or expand it replaces the local playlist
     * with the manager's current one, keeps the stored modes, syncs the service and redraws. A
     * missing file triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenvetec.musicedcosta.Audio605986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced, so it compares the service with
                // the old local list. It is true when the service has no playlist, and false
                // without a service, so the later audioService call never runs on null.
                boolean alreadyPlaying = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        alreadyPlaying = servicePlaylist.isSamePlaylist(playlist);
                    } else {
                        alreadyPlaying = true;
                    }
                }

                // Grab the current shuffle/repeat modes before overwriting the playlist with the
                // loaded version
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist intentPlaylist = Audio605986_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // The loaded playlist, now carrying the current modes, is written back to the
                    // file.
                    savePlaylistFile();

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Updates whether user can click Play or Stop buttons
                    updateConnectedUi();

                    // If we are paused, start the blinker
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zenvetec.musicedcosta.Audio605986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources; the manager
                // then replies with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist(); // ask the PlaylistManager to generate the playlist
            } else if ("com.zenvetec.musicedcosta.Audio605986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the load branch, minus the save, because expandPlaylist asks the
                // manager to save after expanding.
                boolean alreadyPlaying = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        alreadyPlaying = servicePlaylist.isSamePlaylist(playlist);
                    } else {
                        alreadyPlaying = true; // no service playlist, so use local playlist
                    }
                }

                // Grab the current shuffle/repeat modes before overwriting the playlist with the
                // expanded version
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist intentPlaylist = Audio605986_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Turn the refresh spinning animation off
                stopRefreshAnimation();
            } else if ("com.zenvetec.musicedcosta.Audio605986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.zenvetec.musicedcosta.Audio605986.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.zenvetec.musicedcosta.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING needs
                    // action, because only an expand started the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Save the current playlist
    private void savePlaylistFile() {
        Intent playlistIntent = new Intent(
                "com.zenvetec.musicedcosta.Audio605986.PlaylistManager.action.SAVE", null, this,
                Audio605986_PlaylistManager.class);
        playlistIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILENAME", "Audio605986_playlist.json");

        // Set the current playlist for when the service reads it
        Audio605986_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    // Ask PlaylistManager to expand the playlist; the result arrives in PlaylistManagerReceiver.
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.zenvetec.musicedcosta.Audio605986.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio605986_PlaylistManager.class);

        // A stub playlist carrying only the folder path, load mode, stored modes and owner class
        // is placed where the manager reads it, together with the resource array ids of files,
        // titles, descriptions and types.
        Playlist.PlaylistExpander factory = new Playlist.PlaylistExpander(this);
        factory.path = "Audio605986/playlist_1045849_905754_605986";
        factory.loadMode = Playlist.LoadMode.AUTOMATIC;
        factory.shuffleMode = getShuffleMode();
        factory.repeatMode = getRepeatMode();
        factory.ownerClassName = this.getClass().getName();

        // Set the current playlist in order for PlaylistManager to see the folder
        Audio605986_PlaylistManager.setCurrentPlaylist(factory.build());

        playlistIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio605986_track_files);
        playlistIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio605986_track_titles);
        playlistIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio605986_track_descriptions);
        playlistIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio605986_track_types);
        playlistIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILENAME", "Audio605986_playlist.json");
        playlistIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner starts after the request is sent and stops on PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startService(playlistIntent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click and menu listener; later calls
        // swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio605986));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        // Restores the scroll row that savePosition stored, or row 0 when none was saved.
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // autoPlayTrack = a track number to play, specified in intent
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean alreadyPlaying = playlist.isSamePlaylist(servicePlaylist);
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused in this playlist isn't restarted.
                // The request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            }
            // otherwise, if refresh is pending, next is first track
            else if (refreshPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean alreadyPlaying = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setRingtoneItem(int id, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and telephony for ringtones. Each failure shows a toast and returns. On success
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem ai = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
        if (ai == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (ai.stream.isLive()) {
            Toast.makeText(this,  getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.AUDIO_ITEM", ai);
        intent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    private String ringtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here have names; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void updateModeIndicators() {
        // Both icons are driven by the stored preferences, not by the playlist's fields.
        setShuffleIndicatorColor(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it. Storage
     * permission requests use the separate codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String ANDROMO_PREFERENCES = "com.zenvetec.musicedcosta.AudioActivity";

    /**
     * Return the name of the activity
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio605986_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the analytics event name for this activity type.
     */
    private static String eventName() {
        // Lowercasing gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the player with a START action only when no bind is active or pending, binds the
        // cache service, and registers the three receivers that onStop removes. The UI is
        // refreshed right away and again when the player connects.
        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBoundFlag == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.zenvetec.musicedcosta.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Stores whether the bind request was accepted, before any connection arrives, so
            // onStop unbinds whenever a bind was requested.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenvetec.musicedcosta.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenvetec.musicedcosta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenvetec.musicedcosta.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenvetec.musicedcosta.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenvetec.musicedcosta.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the message handler (this covers all broadcasts from the service)
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zenvetec.musicedcosta.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenvetec.musicedcosta.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.zenvetec.musicedcosta.Audio605986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenvetec.musicedcosta.Audio605986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenvetec.musicedcosta.Audio605986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenvetec.musicedcosta.Audio605986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenvetec.musicedcosta.Audio605986.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates whether user can click Play or Stop buttons
        updateConnectedUi();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 leaves the control bar's background untouched; a -1 text colour makes
        // applyToolbarColors fall back to the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout menuLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (menuLayout != null) {
                menuLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that setSoundWithPermission passed to
     * requestPermissions, not track indexes. The track index comes back through
     * pendingTrackIndex, so that field must still hold the value set before the request. Any
     * other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after every result, including codes passed to the superclass, so a request never
        // carries over to a later one.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is about to be shown.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is set up before anything else, because onStart registers
        // receivers through it. The controls are inflated and wired before state is restored, so
        // setTrackTitle can find the title view.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio605986_activity_title);

        // Set up the music controls
        ViewStub mcViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (mcViewStub != null) {
            mcViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from the layout file.
            mcViewStub.setInflatedId(View.NO_ID);
            if (mcViewStub.inflate() == null) {
                mcViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the methods above use recyclerView without
        // checking it for null.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AccentColors.resolveId(this);
        }

        // trackInfoPending is true if a metadata fetch was pending at save time. Like an open info
        // dialog, it makes the playlist load below use a max age of 0 instead of 24 hours.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Restore values, such as scroll position
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match what onSaveInstanceState writes; "LastBad7Html" is
            // spelled the same in both places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores a pending refresh animation and whether the refresh action is offered, so a
            // rotation during an expand keeps the spinner.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            showRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, with a
        // max age of a day or 0. Otherwise the playlist is built directly from the track resource
        // arrays and shown at once.
        if (!Audio605986_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio605986_track_types, R.array.Audio605986_track_files);
            if (playlistExpandable) {
                showRefresh = true;
                long duration = android.text.format.DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoPending) {
                    duration = 0L;
                }
                loadPlaylistWithMaxAge(duration);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander factory = new Playlist.PlaylistExpander(this);
                factory.path = "Audio605986/playlist_1045849_905754_605986";
                factory = factory.fromResources(this,
                        R.array.Audio605986_track_files, R.array.Audio605986_track_titles,
                        R.array.Audio605986_track_descriptions, R.array.Audio605986_track_types);
                factory.loadMode = Playlist.LoadMode.AUTOMATIC;
                factory.shuffleMode = getShuffleMode();
                factory.repeatMode = getRepeatMode();
                factory.ownerClassName = this.getClass().getName();

                playlist = factory.build();

                refreshList();
            }
        } else {
            // The PlaylistManager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio605986_track_types, R.array.Audio605986_track_files);
                showRefresh = playlistExpandable;
            }

            if (Audio605986_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is stored as reported by the default display.
            rotation = display.getRotation();
        }

        // Theme colours are applied until onToolbarSwatchReady provides swatch colours.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable == true && !Audio605986_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds an established connection or one still being made, then clears both flags so the
        // next onStart binds again.
        if (serviceBoundFlag == true || bindRequested == true) {
            // Unbinding and clearing both flags lets the next onStart bind again and stops
            // onServiceConnected from running for this start.
            unbindService(playerConnection);
            serviceBoundFlag = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With this null, menu actions use started-service intents until the next bind.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // The blink restarts when the service connects again after the next start
        stopBlink();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running when the activity goes away is cancelled, and the service
        // reference is dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is under way, so onCreate treats a restored
        // item as an unfinished fetch.
        if (gettingTrackInfo != null) {
            // AudioItem implements Parcelable
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while dialog 2 shows its view; otherwise the key is
        // missing and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", showRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning from the background, an expandable playlist is refreshed by the manager's
        // last status: EXPANDED expands again and SAVED reloads the file with a one-day max age.
        // Other statuses do nothing.
        if (playlistExpandable == true) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio605986_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long duration = android.text.format.DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(duration);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's state; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache states of the playlist's items in line with the player and the files
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services on
         * the task's background thread.
         */
        Audio605986 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean itemsUpdated = false;
            boolean checkFiles = false;
            boolean updateOffline = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                checkFiles = CachePolicy.keepDownloads();
                updateOffline = CachePolicy.autoDownload();
                if (activity.audioService != null) {
                    // The active item is the service's current item only when the service holds
                    // this playlist; otherwise it is AudioItem.empty().
                    boolean alreadyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = alreadyPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String url = ai.uri;
                        boolean isActiveItem = ai.isSameAs(activeItem);

                        // Check the cache for this item, and reset if necessary
                        boolean itemChanged = false;
                        if (activity.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.saved) {
                                // If keepDownloads is off, the file check is skipped and every
                                // saved entry loses its download flag.
                                if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // The file is there; leave it alone
                                } else {
                                    activity.audioCacheService.setDownloadFlag(url, false);
                                    itemChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloadFlag(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }

                            CacheItem.CacheState currentState = cacheItem.state;
                            // QUEUED entries are sent for download again only when autoDownload is
                            // on and the track is downloadable and not live.
                            if (updateOffline && currentState == CacheItem.CacheState.QUEUED) {
                                // Re-enqueue
                                if (ai.isDownloadable() && !ai.stream.isLive()) {
                                    activity.audioCacheService.downloadSimple(ai.uri);
                                }
                            }

                            // If it was playing or streaming but isn't playing now, mark it as stopped
                            else if (currentState == CacheItem.CacheState.PLAYING ||
                                    currentState == CacheItem.CacheState.STREAMING) {
                                // PLAYING or STREAMING is kept only for the row the service is
                                // actually on within this playlist; every other row becomes
                                // STOPPED.
                                if (!alreadyPlaying || !isActiveItem) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                        }

                        // Update status of the active item
                        if (alreadyPlaying && isActiveItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                itemChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                itemChanged = true;
                            }
                        }
                        if (itemChanged == true) {
                            itemsUpdated = true;
                        }
                    }
                } else { // no audio service
                    // Without the player only the file and flag checks run, because no row can be
                    // known to be playing.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String url = ai.uri;

                        boolean itemChanged = false;
                        if (activity.audioCacheService.isCached(url) == true) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.saved) {
                                if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // The file is there; leave it alone
                                } else {
                                    activity.audioCacheService.setDownloadFlag(url, false);
                                    itemChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloadFlag(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }
                        }
                        if (itemChanged == true) {
                            itemsUpdated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return itemsUpdated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips the redraw after cancellation, when nothing changed, or when the list is gone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Dialog 2 is built once around trackInfoView. Its OK button and cancel both clear
                // showingTrackInfo, so the dialog isn't reopened after recreation.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                // Dialog 3 is an indeterminate spinner. Cancelling it cancels the fetch and
                // removes the dialog, so the next showDialog(3) builds a new one and
                // onPrepareDialog starts a new fetch. If no fetch is running, the dialog is only
                // dismissed.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills each section from the saved fields and hides the heading, rule and text of
                // any that is empty, so the same view serves both live streams and files. The
                // title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View hr = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    hr = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    hr = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hr = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    hr = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the text has been laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Picks the fetcher for the requested item. A live stream whose uri differs from
                // lastBadHtml gets a live fetch, while a matching one shows empty info at once. An
                // asset is read through its file descriptor, and anything else is fetched by uri.
                final AudioItem ai = gettingTrackInfo;
                if (ai != null) {
                    if (ai.stream.isLive()) {
                        if (differsFromLastBad(ai.uri)) {
                            gettingTrackInfo = ai;

                            LiveMetadataTask liveMetadataTask = new LiveMetadataTask(new Audio605986LiveInfoListener(this, ai));
                            metadataTask = liveMetadataTask;
                            liveMetadataTask.execute(new String[] {ai.uri});
                        } else {
                            showTrackInfo(ai, LoadResult.empty());
                        }
                    } else {
                        gettingTrackInfo = ai;

                        if (ai.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(new Audio605986TrackInfoCallback(this, ai));
                            metadataTask = assetMetadataTask;

                            try {
                                String filename = ai.uri;

                                // Local tracks may live in a subfolder of the assets. A dialog
                                // restored before the playlist is loaded again has no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is put in front of asset names; for example
                                // folder "music" and uri "a.mp3" open "music/a.mp3". With no
                                // folder the uri is opened as given.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                assetMetadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // When the asset cannot be opened, the pending state is cleared
                                // and a title-only result is posted. The spinner is still removed and
                                // a title-only dialog appears instead of the spinner staying up.
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio605986TitleOnlyInfo(this, ai));
                                }
                            }
                        } else {
                            UrlMetadataTask urlMetadataTask = new UrlMetadataTask(new Audio605986TrackInfoCallback(this, ai));
                            metadataTask = urlMetadataTask;
                            urlMetadataTask.execute(new String[] {ai.uri});
                        }
                    }
                } else {
                    // With no item to fetch, dialog 3 is removed and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Audio605986NoTrackInfo(this));
                    }
                }
                break;

            default:
                break;
        }
    }
}
