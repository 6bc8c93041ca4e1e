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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Receives clicks from the control buttons wired in onCreate, and row clicks and row context menus
 * from PlaylistAdapter, which refreshPlaylistAdapter builds with this activity passed as its
 * listeners.
 */
public class Audio605987 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the id is not resolved yet; onCreate fills it from AccentColors.resolveId, and both
     * share fallbacks hand it to AccentColors.getName to name the app in the shared text.
     */
    int appTitleId = -1;

    // Variables:
    private int pendingRequestCode = -1; // stores type of request when waiting for permission
    /**
     * Both pending fields use -1 for "nothing pending". They are set before a permission prompt,
     * so the prompt callbacks, onActivityResult and onRequestPermissionsResult can resume the
     * request with the stored track, and the negative, cancel and result paths put both back to
     * -1.
     */
    private int pendingTrackIndex = -1; // stores index of the track being set while waiting for permission
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    @Nullable
    private CacheInfo cacheInfo;
    /**
     * Created lazily by showToast and then reused, so a new shuffle or repeat message replaces the
     * text of the previous toast instead of queuing a second one.
     */
    @Nullable
    private Toast toast = null;
    /**
     * Starting tints until applyToolbarColors replaces them: primaryColor tints buttons, text and
     * the active state of the shuffle and repeat indicators, secondaryColor tints those indicators
     * in their off state.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted on the music controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called. onStart checks both so a second bind is not issued while one is in
     * flight, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; sharing from a row starts disabled, so its entry is not
     * added.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareActionVisible = false;

    /**
     * Set by cacheConnection. While it is null, several context actions fall back to sending
     * intents that start AudioCacheService instead of calling it directly.
     */
    @Nullable
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService in onStart, so a bind that fails leaves it false and
     * the next onStart tries again; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * Taken from the LocalBinder's serviceReference in onServiceConnected and set to null in
     * onDestroy; nearly every control checks it before use.
     */
    @Nullable
    private AudioService audioService;

    /**
     * Each receiver field is non-null while its receiver is registered with broadcastManager, from
     * onStart until onStop unregisters it and clears the field; onStart tests for null to avoid
     * registering twice.
     */
    @Nullable
    private AudioServiceReceiver audioServiceReceiver;

    @Nullable
    private SetRingtoneReceiver ringtoneReceiver;

    @Nullable
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    @Nullable
    private LocalBroadcastManager broadcastManager;

    /**
     * The last text passed to setTrackTitle. It is saved in instance state and compared against
     * the no_track string to decide whether a stop or a new now-playing text may replace the
     * title.
     */
    @Nullable
    private String statusText;
    /**
     * Looked up again by updatePlaybackUi on each call and nulled in onStop, so progressUpdater
     * stops rescheduling once the activity stops.
     */
    @Nullable
    private SeekBar seekBar;

    @Nullable
    private TextView currentTimeView; // for time & blinking
    /**
     * Views are looked up lazily and cached; setting one back to null makes the next setter call
     * findViewById again.
     */
    @Nullable
    private TextView totalTimeView;
    /**
     * playTrack and onStop set this to null; updatePlaybackUi then treats the missing view as a
     * reason to rewrite the title from the service.
     */
    @Nullable
    private TextView trackTitleView;

    /**
     * Play and pause share one slot on screen: updatePlayPauseButtons shows one of the two and
     * hides the other.
     */
    @Nullable
    private ImageButton playButton;
    @Nullable
    private ImageButton pauseButton;
    /**
     * Flipped on each blink tick. Starting from false, the first tick hides the current time, the
     * second shows it, and so on; stopTitleBlink makes the view visible again whatever phase the
     * timer stopped in.
     */
    private boolean titleBlinkOn = false;
    /**
     * Blinks the current-time label while the service is paused on this playlist; it is started by
     * the Paused broadcast, by a load result or by connecting to a paused service, and stopped
     * through stopTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; it is used to show the track-info dialogs once a metadata lookup finishes.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The background reconciliation started when the cache service connects; onStop cancels it and
     * clears the field.
     */
    @Nullable
    private CacheSyncTask cacheSyncTask;

    @Nullable
    protected RecyclerView recyclerView;
    @Nullable
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced wholesale by load and expand results, by building from resources in onCreate, or by
     * the service's own playlist object when onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;

    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed once,
     * by refreshPlaylistAdapter or onServiceConnected, which set it back to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When set, track 0 plays as soon as both the playlist and the service are ready; onCreate
     * sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources need expansion by the playlist manager; it decides whether
     * onCreate loads from disk, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean retainedForConfig;

    /**
     * refreshMenuItem is the options menu's refresh item or null when the menu has none.
     * progressPending remembers a spinner request made before that item existed, so
     * onCreateOptionsMenu can show it later; needsRefreshAction decides whether the item is kept
     * at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needsRefreshAction;

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog for the managed dialogs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved with the instance state and applied
     * when the dialog is prepared; showing new info sets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track-info dialog; an empty or null value hides that section in
     * onPrepareDialog, and all of them go into the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value marks a lookup in progress; it is saved
     * as a parcelable so a recreated activity treats the progress dialog as showing.
     */
    @Nullable
    AudioItem trackInfoItem;
    @Nullable
    MetadataTask trackInfoTask;
    /**
     * Compared with a stream uri by isNewHtml to decide whether a live lookup is started; volatile
     * because it may be read and written from different threads. Saved and restored with the
     * instance state.
     */
    @Nullable
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be on screen; the OK button and cancel set it
     * false, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Identity of this screen's playlist, set as the expander path whenever a playlist is built
     * here.
     */
    private static final String PLAYLIST_ID = "Audio605987" + '/' + "playlist" + '_' + "1045849" + '_' + "905754" + '_' + "605987";

    /**
     * PLAYLIST_FILENAME is the JSON file the manager loads and saves; the two cache names are
     * handed to the cache service when it connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio605987" + '_' + "playlist" + ".json";
    private static final String CACHE_FILENAME = "audio_cache" + ".dat";
    private static final String CACHE_FOLDER = "Audio605987" + '_' + "cache" + ".dat";

    /**
     * Negative positions are ignored; any other row index goes to playTrack, which makes it the
     * current track and starts it on the service.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String action = Audio605987.getEventKey();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for one row. Each entry's item id is the row position and its group
     * id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which
     * onContextItemSelected reads back as trackIndex and case.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // A position outside the playlist gets no header and no entries.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                // Without an item there is no title to show, so a generic header is used and the
                // track-info entry is left out.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs a device with telephony, matching the check setTrackAs
                // makes before sending a ringtone request.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // The cache and playback groups go on a downloadable, non-live row, by its record in
                // the bound cache service and by the player's state.
                if ((item != null) && item.isDownloadable() && !item.stream.isLive()) {
                    // A uri with no cache record is passed as CacheItem.empty(), so the adapter
                    // always receives a cache item to base its entries on.
                    CacheItem cached = ((cacheService != null) && cacheService.isCached(item.uri)) ? cacheService.getItem(item.uri) : CacheItem.empty();
                    // current is true when the service plays this playlist and this row is its
                    // current index; audioService is dereferenced on the next line only when
                    // current is true, which isCurrentPlaylistPlaying grants only with a bound
                    // service.
                    boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
                    PlaylistAdapter.addCacheMenuItems(menu, position, cached, current && audioService.isPlaying(), current && audioService.isPaused());
                }
            }
        }
    }

    /**
     * Builds the "listening to" text for a track. With a title it writes "title (artist, album,
     * year)" with empty parts left out, for example title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)"; with no artist, album or year it is just the title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parts are joined with ", " inside one pair of parentheses, in the order
                // artist, album, year, so "Song", album "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = trackName + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }

                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackName;
                }

                // Remote items also get their uri, after a space, so "Song (A)" becomes "Song (A)
                // " followed by the uri.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The result is the formatted listening_to resource string with the built text as its
        // argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * trackIndex is the playlist index of the track. Both values are stored before the permission
     * check so the dialog and onRequestPermissionsResult can resume or drop the request.
     */
    private void setAsSound(int requestCode, int trackIndex) {
        // Storing the request first lets the rationale dialog's positive button pass
        // pendingRequestCode to requestPermissions, and lets onRequestPermissionsResult find the
        // track again.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Here, we are dealing with requestCode == 1 for Ringtone, 2 for Notification sound, 3 for Alarm sound.
        // Check whether we have the WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees the prompt; OK
            // asks for the permission, and cancel, back or an unknown button clear the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio605987.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A WRITE_EXTERNAL_STORAGE permission is already granted
            final int ringtoneRequest = 1;
            final int notificationRequest = 2;
            final int alarmRequest = 3;
            // With the permission already held, the group id is mapped straight to a
            // RingtoneManager type: 1 ringtone, 2 notification, 3 alarm; any other code does
            // nothing but still clears the pending fields below.
            switch (requestCode) {
                case ringtoneRequest:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case notificationRequest:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case alarmRequest:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing the age limit as an
     * extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter starts an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.action.LOAD", null, this, Audio605987_PlaylistManager.class);
        intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * From API 23 writing system settings needs a separate grant that Settings.System.canWrite
     * reports; onContextItemSelected checks it before the storage permission step in setAsSound.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true; // always true before Marshmallow
        }
        return result;
    }

    /**
     * Lower-cases the tracker name and adds the suffix: "Audio" becomes "audio" and then
     * "audio_event".
     */
    private static String getEventKey() {
        String tracker = "Audio";
        String suffix = "_event";
        return tracker.toLowerCase() + suffix;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio605987_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the parent class names from a resource array for the base activity to use.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Decides whether ringtone options apply. A missing TelephonyManager is taken as telephony
     * being present; a phone type of PHONE_TYPE_NONE, as on a device without a radio, gives false
     * and hides the ringtone entry.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // telephonyManager isn't available, so assume yes
            result = true;
        } else {
            int type = telephonyManager.getPhoneType();
            result = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * False for null or for a value equal to lastBadHtml. onPrepareDialog passes a live stream's
     * uri, and a false result shows an empty result instead of starting a new live lookup.
     */
    private boolean isNewHtml(@Nullable String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    // Checks whether the cached file for the given cache path exists on storage
    private boolean isCachedFilePresent(@Nullable String path) {
        // False when the cache service is not bound or the path is null or empty, which
        // CacheSyncTask then treats as the file being gone; otherwise the path is mapped to a file
        // by the service and checked on storage.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the current track if the service already plays it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. If the service holds no
        // playlist the new one is simply handed over; otherwise the service's current track is
        // carried over before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compares with the playlist field, which both callers have just set to
                // newPlaylist; when the service's playlist is not identical to it, a different
                // playlist leaves the service untouched and the same playlist has its current
                // index carried over.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its entry is the item the service is
                    // playing; otherwise that item is looked up in the new playlist, first as an
                    // object and then by uri. Example: index -1 with current item "b.mp3" at
                    // position 5 of the new list gives 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one past the new playlist's end is not applied, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's playback state onto the new playlist, so rows show the
                // right playing or paused state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // As at every setPlaylist call in this class, startPosition is reset to 0 right after the
            // hand-over.
            audioService.startPosition = 0;
        }
    }


    // region Receivers
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            // Default constructor
        }

        /**
         * Handles the playlist manager's results. Loaded and expanded playlists replace the
         * activity's playlist and are pushed to the service; a failed load starts an expansion; an
         * expansion error hides the spinner. PLAYLIST_SAVED is registered in onStart but has no
         * branch here, so it changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist; a service with no playlist also counts, so the reloaded list goes to
                // the service afterwards.
                boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences and are copied onto the loaded playlist, so the
                // user's current shuffle and repeat settings override whatever was saved in the
                // file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through its static current playlist, not through
                // the intent.
                Playlist loaded = Audio605987_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager, which also becomes the
                    // manager's current playlist.
                    savePlaylist();
                    // audioService is non-null here because playlistPlaying is false without it.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // Resumes blinking when the service is paused on this playlist, since a reload
                    // may follow a stop and restart of the activity.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // we've already tried to load the Playlist from disk and failed, so
                // now go ahead and start expanding the list.
                expandPlaylist();
            } else if ("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist but without saving, since expandPlaylist
                // asked the manager to save after expanding, and without updatePlaybackUi.
                boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio605987_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager had no playlist to give, so the refresh spinner does
                // not stay on screen.
                hideRefreshProgress();
            } else if ("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as the name of a PlaylistStatus constant; ERROR_EXPANDING
                // hides the spinner and the other statuses change nothing on screen.
                String statusName = intent.getStringExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Mirrors the player service on screen. Broadcasts are dropped unless this activity's playlist
     * is the one the service plays, so events about some other playlist do not touch these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            // Default constructor
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.zenvetec.musicedcosta.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of an AudioService.PlaybackState constant.
                String stateName = intent.getStringExtra("com.zenvetec.musicedcosta.extra.STATE");
                intent.getIntExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A track is being prepared: show its now-playing text, switch to the pause
                    // button, stop blinking and reset the bar and the current time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // The bar may have been dropped by onStop, so it is looked up again before
                    // being reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stop clears the title unless it already shows the no_track text, so
                        // that message stays on screen.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused keeps the play button and starts the current-time blink that the
                    // other states stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after a state change so the current row's highlight and icons
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenvetec.musicedcosta.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra drives both the bar and the label, with 0 when the extra is
                // missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenvetec.musicedcosta.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.zenvetec.musicedcosta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track message. Non-empty text while the service is
                // stopped and a real title is showing becomes "", matching the Stopped handler
                // that clears the title.
                String nowPlayingText = intent.getStringExtra("com.zenvetec.musicedcosta.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.zenvetec.musicedcosta.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without a message is
                // ignored.
                String errorText = intent.getStringExtra("com.zenvetec.musicedcosta.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; the body
     * only compares the action string and changes no state on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            // Default constructor
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenvetec.musicedcosta.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenvetec.musicedcosta.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * trackIndex is the row position that onCreateItemContextMenu stored as the item id, and -1
     * goes to super. A case that breaks still reaches the final return true, so only the default
     * case and -1 defer to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // ringtone
                if (ringtoneMenuEnabled) {
                    // System settings must be writable first; if not,
                    // requestWriteSettingsPermission opens the system screen and onActivityResult
                    // resumes through setAsSound, which then checks the storage permission.
                    if (canWriteSettings()) {
                        setAsSound(1, trackIndex);
                        return true;
                    }

                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }

                break;
            }
            case 2: {
                // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, trackIndex);
                        return true;
                    }

                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }

                break;
            }
            case 3: {
                // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, trackIndex);
                        return true;
                    }

                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }

                break;
            }
            case 4: {
                // share
                Intent shareIntent = null;
                if (shareMenuEnabled) {
                    // The share text uses the same builder as the now-playing line, with the app's
                    // name as a fallback when the built text is empty.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AccentColors.getName(this, appTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                // get track info
                if (playlist != null) {
                    // Only records the item and opens the progress dialog; the lookup itself
                    // starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        boolean isLiveStream = selectedItem.stream.isLive();
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                // Downloads the track and plays it afterwards. A PLAY intent for AudioService,
                // naming this track, playlist and manager prefix, is wrapped in a PendingIntent
                // and given to the cache service as its autoplay intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.stream.isLive()) {
                        // A new request code per download keeps the system, which matches
                        // PendingIntents by request code and intent, from handing back an earlier
                        // download's PendingIntent with its old extras under flags 0.
                        int jobId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent downloadIntent = new Intent(
                                "com.zenvetec.musicedcosta.audio.action.PLAY", null, this, AudioService.class);
                        downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.TRACK_INDEX", trackIndex);
                        downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.PLAYLIST_MANAGER_PREFIX", Audio605987_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.TITLE", title);
                        }
                        // A pending load intent for the playlist manager travels inside the PLAY
                        // intent, under its own fresh request code.
                        Intent afterActions = Audio605987_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), afterActions, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, jobId, downloadIntent, 0);
                        if (playIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts the service with the uri, autoplay on and the
                            // play intent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, playIntent);
                            } else {
                                downloadIntent = new Intent("com.zenvetec.musicedcosta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            String action = Audio605987.getEventKey();
                            String label = getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // A plain download with no autoplay, for downloadable tracks that are not live
                // streams, through the bound service or a DOWNLOAD intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            boolean isLiveStream = selectedItem.stream.isLive();
                            if (!isLiveStream) {
                                if (cacheService != null) {
                                    cacheService.downloadSimple(selectedItem.uri);
                                    return true;
                                }

                                Intent intent = new Intent("com.zenvetec.musicedcosta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the case just breaks.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Plays the row the same way a row click does.
                playTrack(trackIndex);
                String action = Audio605987.getEventKey();
                String label = getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act on the service only when this row is the current track of the
                // playlist the service plays; startPosition goes to 0 and autostart is turned off
                // before the intent is sent.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = currentPlaylistPlaying && playlist.isCurrentIndex(trackIndex);
                    if (canPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canStop = currentPlaylistPlaying && playlist.isCurrentIndex(trackIndex);
                    if (canStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 18: {
                // Puts the track back to its start: the current track is sought to 0 on the player
                // and its cached progress reset, another row only has its cached progress reset;
                // rows are redrawn when either happened.
                boolean updated = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = currentPlaylistPlaying && playlist.isCurrentIndex(trackIndex);
                    if (canPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file through the bound service, or with a DELETE intent that
                // starts the cache service.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.zenvetec.musicedcosta.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }
    // endregion


    // region Music queue
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE tints the current icon with the primary colour to show it is on; SEQUENTIAL and
        // unknown modes reset the icon and tint it with the dimmer secondary colour.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, then updates the indicator, stores the mode name
     * under PLAYLIST_MODE and shows the optional toast. Switching to SEQUENTIAL only sets the mode
     * and does not reorder either playlist here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, @Nullable String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service already holds the activity's playlist object, it was just
                // shuffled above and hasSameOrder skips a second shuffle; with no activity
                // playlist the service's playlist is shuffled on its own.
                boolean shouldShuffle = (playlist != null) ? !svcPlaylist.hasSameOrder(playlist) : true;
                if (shouldShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast or any
                // later read through getShuffleMode.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }

    }

    /**
     * ONE_TRACK shows the repeat-one icon in the primary colour, ALL_TRACKS the repeat icon in the
     * primary colour, and OFF or an unknown mode the repeat icon in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service, then on the activity's playlist, then updates the
     * indicator and stores the mode name under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, @Nullable String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }

    }

    /**
     * One private preferences file holds the shuffle and repeat settings; list position and
     * playback state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenvetec.musicedcosta.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, and a missing key reads as OFF. The playlist and service fallbacks
     * apply only when no preferences object is returned. A stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL for a missing key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Starts a fresh expansion: a new playlist with this screen's id and the current modes is set
     * as the manager's current playlist before the EXPAND intent is sent, and the intent names the
     * resource arrays and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or
     * ERROR and clears the spinner shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio605987_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio605987_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio605987_track_files);
        expandIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio605987_track_titles);
        expandIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio605987_track_descriptions);
        expandIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio605987_track_types);
        expandIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();

    }

    /**
     * Fills the list and handles autoplay. Without a RecyclerView it returns at once; otherwise it
     * creates the adapter or swaps its playlist, scrolls to the listIndex that savePlaybackState
     * stored, and plays a pending track when the service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio605987);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // The requested track plays when the service is stopped, or paused on a different
            // playlist; the request is cleared either way. Example: AutoPlayTrack 4 with a stopped
            // service plays track 4 and sets the index back to -1.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so the method returns before the pending flag is touched;
                // without a connected service both requests wait for onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }
    // endregion


    // region Play music
    private void playTrack(int trackIndex) {
        // Marks the track current even when nothing is sent to the service, then reads the item
        // through the adapter, so an index the adapter cannot resolve leaves playback alone.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            // The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenvetec.musicedcosta.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes updatePlaybackUi write the service's now-playing text
            // into the title.
            trackTitleView = null;
            // When the service is not bound yet, it is bound with the play intent and the UI
            // update waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    // endregion


    void stopTitleBlink() {
        // Forces the time label visible, because the timer may stop during its hidden phase;
        // without the label nothing is stopped.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the activity's playlist to the manager before sending SAVE, since the manager reads
     * its static current playlist rather than the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.action.SAVE", null, this, Audio605987_PlaylistManager.class);
        intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio605987_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * True only when this activity has a playlist and the bound service's playlist isSamePlaylist it;
     * most broadcasts and controls depend on this.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null)) && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    //region Track info / description stuff
    /**
     * Update track info based on the loaded metadata result
     */
    private void showTrackInfoDialog(AudioItem item, LoadResult result) {
        // Fills the track-info fields from an item and its metadata result without showing
        // anything; showTrackInfoDialogLater calls showDialog next. A song title in the result is
        // added after two line breaks, so "Track" with song "X" gives "Track", a blank line, then
        // "X".
        String infoText;
        if ((result != null) && (result != LoadResult.empty())) {
            String crnl = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + crnl + crnl + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. The status line, listener counts, peak, maximum
            // and bitrate are joined with the system line separator into one text.
            String onlineStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            infoText = onlineStatus + crnl +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crnl +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + crnl +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + crnl +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            infoText = "";
        }
        this.trackInfoShoutcast = infoText;
        // Artist, album and year are cleared so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Post the track info dialog to the main looper thread.
     */
    void showTrackInfoDialogLater(final AudioItem item, final LoadResult result) {
        // Clearing the task and item first means a recreation after this point does not reopen the
        // progress dialog, since onSaveInstanceState saves the item only when it is non-null.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    // On the UI thread: remove the progress dialog, fill the fields, start at the
                    // top and show the info dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfoDialog(item, result);
                    trackInfoScrollY = 0; // so we don't try to scroll in onPrepareDialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            };
            mainHandler.post(runnable);
        }
    }

    /**
     * Called once the track info fields are set; the dialog then opens scrolled to the top.
     */
    void populateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the finished lookup before the track info dialog is shown.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }
    //endregion


    // region Player Interface
    private void updatePlayPauseButtons(boolean playing) {
        // The play button shows unless the service is playing this playlist; exactly one of the
        // two buttons is visible. Example: playing=true while the service plays another activity's
        // playlist still shows play.
        boolean shouldShowPlay = !playing || !isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view cannot be found, so the saved instance state
        // keeps the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * -1 means no colour was given: the toolbar theme's foreground is used, and without a theme
     * primaryColor keeps its previous value. The secondary colour is a dimmed form of the primary
     * when the theme is found, otherwise the same colour.
     */
    private void applyToolbarColors(int intendedFg) {
        if (intendedFg == -1) {
            int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, theme));
            }
        } else {
            primaryColor = intendedFg;
        }
        secondaryColor = primaryColor;

        int linkedTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (linkedTheme != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getTheme(this, linkedTheme), primaryColor);
        }

        // Repaints the controls with the new colours: buttons and time texts with the primary
        // colour, shuffle and repeat with the secondary colour until their update methods tint
        // them for their mode.
        ImageView playButton1 = (ImageView) findViewById(R.id.play);
        if (playButton1 != null) {
            playButton1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton1 = (ImageView) findViewById(R.id.pause);
        if (pauseButton1 != null) {
            pauseButton1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle1 = (TextView) findViewById(R.id.track_title);
        if (trackTitle1 != null) {
            trackTitle1.setTextColor(primaryColor);
        }
        TextView currentTime1 = (TextView) findViewById(R.id.time_current);
        if (currentTime1 != null) {
            currentTime1.setTextColor(primaryColor);
        }
        ImageView prevButton1 = (ImageView) findViewById(R.id.prev);
        if (prevButton1 != null) {
            prevButton1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton1 = (ImageView) findViewById(R.id.next);
        if (nextButton1 != null) {
            nextButton1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator1 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator1 != null) {
            shuffleIndicator1.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator1 = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator1 != null) {
            repeatIndicator1.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime1 = (TextView) findViewById(R.id.time_total);
        if (totalTime1 != null) {
            totalTime1.setTextColor(primaryColor);
        }

    }

    /**
     * Moves the bar and the time label from the service once a second; it posts itself again only
     * while the service is playing, so a pause, stop or missing bar ends the loop. A position of
     * -1 shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(this, 1000);
                    }
                }

            }
        }
    };

    // This controls bindings between the onscreen controls and the actual player service
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the AudioService binding completes: the service reference is taken from the
        // binder, the UI is refreshed, the playlists are reconciled and any pending autoplay runs,
        // before the indicators are redrawn from the stored modes.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // Resumes the blink when the service is already paused on this playlist, since onStop
            // stopped it.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. When the service holds the same playlist,
                // its object is adopted here and in the adapter, so both share one current index
                // and state. A different non-empty playlist is left playing.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshPlaylistAdapter, these autoplay requests play without checking the
                // service's state, and both are cleared once played.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    //endregion


    // region Broadcasts from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            // Default constructor
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    // endregion


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told the current cache file and prefetches the cache folder
            // before the sync task starts reconciling records with files.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent(CACHE_FILENAME);
            cacheService.prefetch(CACHE_FOLDER);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio605987.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself keeps its reference; only the bound flag and cacheInfo are
            // cleared.
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Reconciles the cache service's records with files on storage and with the player's state in
     * the background, returning a Boolean telling whether a record changed. activity must be set
     * before execute, and the task reads the activity's fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio605987 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changedSomething = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                // CachePolicy decides whether downloads are kept and whether queued items download
                // automatically.
                boolean cacheEnabled = CachePolicy.keepDownloads();
                boolean shouldAutoDownload = CachePolicy.autoDownload();
                if (activity.audioService != null) {
                    boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service playing another playlist, the empty item stands in so no
                    // row here matches the playing item.
                    AudioItem playingItem = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A saved record whose file is gone, or any saved record while
                                // keeping downloads is off, loses its download flag.
                                if (cacheItem.saved) {
                                    boolean isValid = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!isValid) {
                                        activity.cacheService.setDownloadFlag(uri, false);
                                        changedSomething = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (isValid) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedSomething = true;
                                }

                                // The state comes from the record fetched at the start of this
                                // iteration, before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                if (shouldAutoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!currentPlaylistPlaying || !isPlayingItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedSomething = true;
                                }
                            }

                            // The playing item's status follows the service: streaming gives
                            // STREAMING, playing from a file gives PLAYING, paused gives PAUSED;
                            // in any other state the row is left alone through continue.
                            if (currentPlaylistPlaying && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                changedSomething = true;
                            }
                        }
                    }

                } else {
                    // Without the service only the file checks run; a cached item that reaches the
                    // end of this block, past both continue checks, counts as a change.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedSomething = true;
                            }
                        }
                    }

                }

            }

            Boolean result = new Boolean(changedSomething);
            return result;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Nothing is redrawn after cancellation, which onStop triggers; otherwise the list is
         * redrawn when a record changed.
         */
        @Override
        protected final void onPostExecute(Object objectResult) {
            Boolean changedSomething = (Boolean) objectResult;
            if (!isCancelled()) {
                if (changedSomething && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        // refresh the list to match new file info
                        adapter.notifyDataSetChanged();
                    }
                }
            }


        }

    }


    /**
     * Null or empty messages show nothing; otherwise the shared toast gets the new text.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(msg);
                toast.show();
            }

        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the screen and starts the playlist. It inflates the controls and wires their clicks,
     * sets up the list, restores dialog and title state, reads the autoplay extra, then loads,
     * expands or builds the playlist, and finally sets the volume stream, banner, rotation and
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio605987_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one given
            // here; a null inflation hides the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Music Controls views may have just been created, so grab the play/pause button references
        if (playButton == null) {
            // The controls may have just been inflated, so the cached button fields are filled
            // after the stub step.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleId == -1) {
            appTitleId = AccentColors.resolveId(this);
        }


        boolean dialogShowing = false;
        // A saved trackInfoItem means a lookup was running when the activity was destroyed, so it
        // counts as a dialog showing, which affects the load below.
        if (savedInstanceState != null) {
            boolean savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dialogShowing = savedShowingTrackInfo;
            this.showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                dialogShowing = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a valid index is played by refreshPlaylistAdapter
            // or onServiceConnected.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }


        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent; the result
        // reaches the receiver registered in onStart.
        boolean managerBusy = Audio605987_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio605987_track_types, R.array.Audio605987_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // first, try to load Playlist from disk
                long maxAgeMillisecs = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                // A track-info dialog being restored passes 0 to the load instead of the 24 hours
                // (24 × 60 × 60 × 1000 = 86,400,000 ms).
                if (showingTrackInfo || dialogShowing) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A playlist that needs no expansion is built at once from the resource arrays and
                // shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio605987_track_files, R.array.Audio605987_track_titles, R.array.Audio605987_track_descriptions, R.array.Audio605987_track_types);
                filledExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();

                playlist = filledExpander.build();
                refreshPlaylistAdapter();
            }

        } else {
            // A fresh start recomputes the refresh flags, while a recreation keeps the values
            // restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio605987_track_types, R.array.Audio605987_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // Puts the spinner back when an expansion from an earlier instance is still running.
            if (Audio605987_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }


        /**
         * set hardware volume keys to control audio stream
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set up all aspects of the color scheme for the toolbar
        applyToolbarColors(-1);


    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    //region Initialization
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores under the same keys. The progress dialog's item is saved
        // only while a lookup runs.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate reads 0.
        if (showingTrackInfo && (this.trackInfoView != null)) {
            final View theView = this.trackInfoView.findViewById(R.id.scrollview);
            if (theView != null) {
                trackInfoScrollY = theView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepare the Shuffle menu:
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored modes: SEQUENTIAL checks shuffle off
        // and any other mode shuffle on; for repeat, ONE_TRACK, ALL_TRACKS and everything else map
        // to single, all and off.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(shuffleItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        // Prepare the Repeat menu:
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = subMenu.findItem(repeatItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Handled items set itemHandled; an item left unhandled, including the two shuffle
        // choices, is also offered to super.
        int id = item.getItemId();
        boolean itemHandled = false;
        switch (id) {
            case R.id.share: {
                String text = "";
                final String noTrackMsg = getString(R.string.no_track);
                // Shared text prefers the service's now-playing text when a track is prepared,
                // skipping the no_track text, with the uri of a remote item added after a space.
                // Example: "Song" from a remote uri gives the listening_to string for "Song", a
                // space, then the uri.
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(noTrackMsg)) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.isRemote()) {
                        text += (text.length() > 0) ? " " : "";
                        text += playingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AccentColors.getName(this, appTitleId));
                }
                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                itemHandled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is expanded again.
                savePlaybackState();
                expandPlaylist();
                String action = Audio605987.getEventKey();
                String label = getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.repeat_mode_off: {
                // Repeat modes change only when a playlist exists; otherwise the item is passed to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }
        }

        if ((!itemHandled) && (super.onOptionsItemSelected(item))) {
            itemHandled = true;
        }

        return itemHandled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // inflate, but populate the view in onPrepareDialog instead
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is only inflated here; onPrepareDialog fills it each time the
                // dialog is shown. Both OK and cancel clear showingTrackInfo so a recreation does
                // not reopen it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });
                dialog = dialogBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the managed
                        // dialog, so the next showDialog builds a fresh one that starts a new
                        // lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {

                    break;
                }
                // A missing or empty title shows the track_has_no_title text.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText;
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        titleText = getString(R.string.track_has_no_title);
                    } else {
                        titleText = trackInfoTitle;
                    }
                    titleView.setText(titleText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, here the artist, shows its heading, divider and text only when its
                // field is non-empty, and is removed from the layout otherwise; album, year,
                // status and description follow the same rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the restored offset is applied after the dialog's views
                            // have been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Preparing the progress dialog starts the lookup for trackInfoItem. With no item
                // a runnable reporting no info is posted instead.
                final AudioItem current = trackInfoItem;
                if (current == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Audio605987NoTrackInfo(this));
                    }
                    break;
                }

                // Live streams are looked up by uri with LiveMetadataTask unless isNewHtml rejects
                // the uri, in which case the dialog shows an empty result.
                boolean requiresLoading = current.stream.isLive();
                if (requiresLoading) {
                    if (isNewHtml(current.uri)) {
                        this.trackInfoItem = current;
                        LiveMetadataTask task = new LiveMetadataTask(new Audio605987LiveInfoListener(this, current));
                        trackInfoTask = task;
                        task.execute(new String[] {current.uri});
                    } else {
                        showTrackInfoDialogLater(current, LoadResult.empty());
                    }
                } else {
                    this.trackInfoItem = current;
                    // Bundled assets are opened as file descriptors and read by AssetMetadataTask;
                    // other items are fetched by uri with UrlMetadataTask.
                    boolean local = current.isAsset();
                    if (local) {
                        AssetMetadataTask task = new AssetMetadataTask(new Audio605987TrackInfoCallback(this, current));
                        trackInfoTask = task;
                        try {
                            String fileName = current.uri;
                            // A dialog restored before the playlist is loaded again has no folder
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist's folder, when set, is put in front of the asset name:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the lookup is dropped and a dialog
                            // with the title alone is posted.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            trackInfoItem = null;
                            // Post later, so onPrepareDialog completes first
                            if (mainHandler != null) {
                                mainHandler.post(new Audio605987TitleOnlyInfo(this, current));
                            }

                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(new Audio605987TrackInfoCallback(this, current));
                        trackInfoTask = task;
                        task.execute(new String[] {current.uri});
                    }
                }

                break;
            }
        }

    }


    private void savePlaybackState() {
        // Save the current list position so we can return to it after reopening the app:
        if (layoutManager != null) {
            // The first fully visible row is saved as listIndex, with 0 when no row is fully
            // visible; the playback state name and current track go with it when a playlist
            // exists.
            final int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int savedListIndex = (firstItem == RecyclerView.NO_POSITION) ? 0 : firstItem;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedListIndex);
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
     * Removes the spinner from the refresh item and clears any spinner request still waiting for
     * the menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        this.progressPending = false;
    }

    /**
     * Without the menu item the request is remembered, and onCreateOptionsMenu calls this again
     * once the item exists.
     */
    private void showRefreshProgress() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share stays in the menu only when shareActionVisible is set, shown as an action with its
        // icon; otherwise it is removed.
        if (shareActionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // only the track list activities should have "Refresh track list" menu items
        if (needsRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata lookup and drops the service reference before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the activity leaves the foreground;
        // retainedForConfig is reset here and set again by onRetainCustomNonConfigurationInstance.
        savePlaybackState();
        retainedForConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, an expanded but unsaved playlist is expanded again, and a
        // saved one is reloaded from the file with the 24-hour age limit; other statuses change
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus managerStatus = Audio605987_PlaylistManager.getStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (managerStatus == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                loadPlaylist(maxAgeMillisecs);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again, then the services are bound unless a bind is still in
        // effect, and the three receivers are registered if they are not yet.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            // The START action with player type 0 binds the AudioService, creating it when needed.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.zenvetec.musicedcosta.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver
        if (audioServiceReceiver == null) {
            // TRACK_CHANGED is in the filter but AudioServiceReceiver has no branch for it.
            IntentFilter audioFilter = new IntentFilter("com.zenvetec.musicedcosta.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zenvetec.musicedcosta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zenvetec.musicedcosta.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zenvetec.musicedcosta.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zenvetec.musicedcosta.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Pass in instantiated receiver and its Intent Filter
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }


        // Register the ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zenvetec.musicedcosta.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenvetec.musicedcosta.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Pass in instantiated receiver and its Intent Filter
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register the playlist receiver
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenvetec.musicedcosta.Audio605987.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Pass in instantiated receiver and its Intent Filter
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The service may not be connected yet; in that case this shows the empty state and
        // onServiceConnected updates the UI again.
        updatePlaybackUi();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it, then cancels
        // the sync task, unbinds both services and unregisters the receivers.
        if (this.playlistExpandable && !Audio605987_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister receivers:
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again and stops
        // progressUpdater from rescheduling; hiding the spinner also clears a pending spinner
        // request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The blink restarts when the service connects again after the next start
        stopTitleBlink();
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same layout as onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and plays its current index, or track 0
            // without a playlist; pause and stop just send the service's own actions.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zenvetec.musicedcosta.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE", 0);
                    String action;
                    String label;
                    this.startService(intent);
                    action = Audio605987.getEventKey();
                    label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise the
                // playlist's current index moves locally and the rows are redrawn, with nothing
                // played.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Check current state:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Update internal state:
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request, then explains why access is needed; OK opens the system screen for
        // writing settings for this package with request code 50, and any other answer clears the
        // request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenvetec.musicedcosta"));
                                startActivityForResult(intent, 50);
                                break;

                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from that screen the stored request resumes through setAsSound, which may
        // still ask for storage access; if settings are still not writable the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTrackAs(final int playlistIndex, final int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and telephony for ringtones. The item, the playlist's folder and the type then go to
        // SetRingtoneService, whose outcome comes back as RINGTONE_SET or ERROR.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
                if (selectedItem != null) {
                    if (!selectedItem.stream.isLive()) {
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSetAsLabel(int ringtoneType) {
        String result;
        // Maps the three RingtoneManager types to their label strings and throws
        // IllegalArgumentException for any other type; setTrackAs passes one of the three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel, and tells them apart by the which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1, 2 and 3 are the group ids that setAsSound used. An empty
        // grantResults array, as when the request is interrupted, sets nothing, and the pending
        // request is cleared in every case.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, yay! Do the task you need to do.
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, yay! Do the task you need to do.
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, yay! Do the task you need to do.
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 is treated as no background colour; the foreground colour goes to applyToolbarColors,
        // where -1 means using the toolbar theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do NOT stop playback in this case.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void updatePlaybackUi() {
        // Redraws the controls from the service. When it plays this playlist the bar is enabled
        // and follows the track; otherwise the bar, times, title, blink and row highlight are
        // reset to the empty state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // A prepared track sets the bar's range to its duration; before that only the
                    // progress is reset to 0.
                    int maxDuration = audioService.getDuration();
                    seekBar.setMax(maxDuration);
                    // The title is rewritten when its view was dropped, no title is known, or the
                    // no_track text is showing, so a message set meanwhile is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    // A duration of -1 shows "0:00" as the total time.
                    int totalTime = audioService.getDuration();
                    setTotalTime((totalTime != -1) ? TimeFormat.format(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater, which keeps going while the service
                        // plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the updater's and broadcasts' setProgress
                        // calls, so only a drag seeks; the label follows the drag even when no
                        // seek is sent.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            Audio605987.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };


                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                // Buttons follow the service's playing flag for this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // unhighlight any current track item that we might be stuck with
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
