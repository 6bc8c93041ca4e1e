/*
 * Loads, saves and expands music playlists on the IntentService worker thread, one queued Intent
 * at a time, and reports each outcome through local broadcasts. Every step records its progress
 * through setStatus, which writes the status both to a field and to shared preferences, so the
 * static getStatus and is... helpers can read it from any context. The last loaded or expanded
 * playlist is kept in a static field: expanding builds from it, saving writes it out, and
 * expanding can also save its result. Cancel requests are caught in onStartCommand on the calling
 * thread, while the worker may still be busy, by flagging the running loader or expander.
 */
package com.zenvetec.musicedcosta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, saves and expands music
 * playlists in a background thread and reports the results through local
 * broadcasts.
 */
public class Audio605987_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread replaces it in loadPlaylist and savePlaylist, while
     * onStartCommand and onDestroy read and cancel it from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand, then checked by the worker in the load and
     * expand branches.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; the broadcasts send its name, and
     * onDestroy uses it to let a running save finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance; it is replaced after a successful load or
     * expand and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared preferences file that holds the last status under the key "STATUS", so the status
     * outlives the service.
     */
    private static final String PREFERENCES_NAME = "com.zenvetec.musicedcosta.Audio605987.PlaylistManager";

    private static final String ACTION_LOAD = "com.zenvetec.musicedcosta.Audio605987.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.zenvetec.musicedcosta.Audio605987.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.zenvetec.musicedcosta.Audio605987.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.zenvetec.musicedcosta.Audio605987.PlaylistManager.action.CANCEL";

    /**
     * Common prefix of the broadcast action names below, so a receiver can build the same names to
     * filter on.
     */
    public static String getActionPrefix() {
        return "com.zenvetec.musicedcosta.Audio605987.PlaylistManager.";
    }

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix()
            + "broadcast.ERROR";

    /**
     * Keys for extras in both the request Intents and the outgoing broadcasts; they use a
     * different prefix from the action names.
     */
    static final String EXTRA_PARAM_FILENAME = "com.zenvetec.musicedcosta.PlaylistManager.extra.FILENAME",
            EXTRA_PARAM_PLAYLIST_ID = "com.zenvetec.musicedcosta.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_PARAM_STATUS = "com.zenvetec.musicedcosta.PlaylistManager.extra.STATUS",
            EXTRA_PARAM_MAX_AGE_MILLISECS = "com.zenvetec.musicedcosta.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_PARAM_FILES_RES_ID = "com.zenvetec.musicedcosta.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_PARAM_TITLES_RES_ID = "com.zenvetec.musicedcosta.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.zenvetec.musicedcosta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.zenvetec.musicedcosta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.zenvetec.musicedcosta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio605987_PlaylistManager() {
        super("Audio605987_PlaylistManager");
    }

    /**
     * Builds a new Intent to use to start the load service.
     *
     * @param fileName
     *            the name of the playlist file to load
     * @return an Intent that contains all of the data needed to start the load
     *         service.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit component makes the Intent start this service, and ACTION_LOAD sends it to
        // the load branch of onHandleIntent.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
                Audio605987_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        // A maximum age of 0 turns the staleness check in loadPlaylist off; without this extra
        // onHandleIntent would default to one day.
        serviceIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Loads a playlist from a file
     * 
     * @param fileName
     *            the name of the playlist file
     * @param maxAgeMilliSecs
     *            reject playlist older than this age
     * @return a Playlist, loaded from the file
     */
    
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        // Returns null, with the status set, when the file is missing, unreadable, stale or the
        // load was cancelled.
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Read before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                // throws a FileNotFoundException if the file was never saved
                loader.load(this, fileName);
                // On cancel or failure the playlist stays null. A cancel leaves the status for the
                // caller to report; a file that could not be read is ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the timestamp that was stored in the file.
                    long ageMilliSecs = currentTimeMilliSecs - loader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
                    // in the past, the age is over the limit and the result is STALE; a timestamp
                    // in the future gives a negative age and is also STALE.
                    if (maxAgeMilliSecs > 0
                            && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only a fresh, complete load is converted, marked FRESH and passed on to
                    // AudioService.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is NOT_FOUND rather than a load error, so receivers can tell a
                // playlist that was never saved from a damaged one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets status of the last load/save/expand operation performed by the
     * service
     * 
     * @return status of last operation
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last setStatus of any instance of this
        // service; with no stored value it returns UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // get status from shared preferences
        final SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        String statusPrefName = "STATUS";
        if (preferences != null && preferences.contains(statusPrefName)) {
            String statusName = preferences.getString(statusPrefName,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Lets other code install the playlist that the expand and save actions will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the playlist that was last loaded or expanded
     * 
     * @return the playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the next two checks read the persisted status, so they stay true after the service
     * dies in the middle of that step.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any Intent is handled, because every notify and error method sends
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still in progress is cancelled on destroy, but while SAVING the loader is
        // writing, so it is left to finish the file.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
            }
        }
        // An expansion is always cancelled when the service is destroyed.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, so a long load, expand or save here does not block the
        // caller.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent
                        .getStringExtra(EXTRA_PARAM_FILENAME);
                // Defaults to one day only when the extra is absent.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_PARAM_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
                // A null or empty name skips loading and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName,
                            maxAgeMilliSecs);
                    // A cancel can come from the service flag, the loader or a leftover expander;
                    // any of them turns the result into CANCELLED_LOADING, even if a playlist was
                    // loaded.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // A null playlist here means NOT_FOUND, STALE or ERROR_LOADING, and that
                        // status is sent along in the broadcast.
                        if (playlist != null) {
                            // not cancelled and loaded, so broadcast load event
                            notifyPlaylistLoaded(playlist, fileName);
                        } else {
                            // not cancelled but failed to load playlist
                            notifyPlaylistNotLoaded(fileName);
                        }
                    }
                } else {
                    // filename was not provided
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                Playlist playlist = null;
                // Local copy of the static field, so a load that replaces it later does not change
                // what this expansion works on.
                Playlist currentPlaylist = Audio605987_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    // The expanded playlist keeps the id of the loaded playlist, so errors below
                    // report that id.
                    playlistId = currentPlaylist.id; // not fileName!
                } else {
                    // no playlist was loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Four string-array resources supply the file names, titles, descriptions and
                // track types passed to the expander.
                int filesResourceId = intent.getIntExtra(
                        EXTRA_PARAM_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(
                        EXTRA_PARAM_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(
                        EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(
                        EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Save-after needs the extra set to true and a name other than ""; a null name
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(fileName)
                        && intent.getBooleanExtra(
                                EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before the expansion starts ends the Intent at once with
                // CANCELLED_EXPANDING.
                if (!cancelled) {
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander for each Intent, so onStartCommand and onDestroy
                            // cancel only the current one.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] fileNames = resources
                                        .getStringArray(filesResourceId);
                                String[] titles = resources
                                        .getStringArray(titlesResourceId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResourceId);
                                // copy properties to new Expander
                                expander.url = currentPlaylist.url;
                                // The new playlist inherits the source playlist's url, folder,
                                // format and type.
                                expander.folder = currentPlaylist.folder;
                                expander.format = currentPlaylist.format;
                                expander.type = currentPlaylist.type;

                                playlist = expander.expand(fileNames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                // A cancel during expand() is seen through the expander, and the partly built
                // playlist is dropped.
                if (expander != null && expander.isCancelled()) {
                    // the expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        // not cancelled and expanded, so broadcast expand event
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify the user via LocalBroadcastManager
                        AudioService.onPlaylistExpanded(playlist);
                        notifyPlaylistExpanded(playlist);
                        if (saveAfter) {
                            // Saving runs on the same worker thread, so the next queued Intent
                            // waits until it ends.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // not cancelled but failed to expand playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Saves whatever playlist is current; if none is, savePlaylist sets ERROR_SAVING
                // and broadcasts an error.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // try to cancel if there's an intent to do so
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set in this instance, so later load and expand Intents handled by
                // it also count as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop once its queue is done; the cancel Intent is
                // still passed to super, queued, and ignored by onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a playlist to a file
     * 
     * @param playlist
     *            the playlist to save
     * @param fileName
     *            name of file to save it to
     * @see Playlist.PlaylistFile#save(Context, String)
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Returns nothing; the result goes out as a SAVED broadcast or an error broadcast carrying
        // ERROR_SAVING.
        boolean saved = false;
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // A PlaylistFile built from the playlist does the writing, and replacing the
                // loader field lets onDestroy see that a save is running.
                loader = new Playlist.PlaylistFile(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, fileName);
                    // Set only after save returns normally, so an IOException leaves it false and
                    // falls through to the error report below.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Covers a null playlist, a null or empty file name, and a failed write alike.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so a broadcast sent right after carries this status.
        this.status = status;
        // set status in shared preferences
        final SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String statusPrefName = "STATUS";
                editor.putString(statusPrefName, status.name());
                // commit writes to disk before it returns, so a getStatus call that follows sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void notifyPlaylistLoaded(Playlist playlist, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // Made current before the broadcast, so a receiver that calls getCurrentPlaylist gets
            // the playlist it was told about.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID,
                    playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void notifyPlaylistNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist left, which tells a receiver why no playlist was
        // loaded.
        broadcastIntent.putExtra(Audio605987_PlaylistManager.EXTRA_PARAM_STATUS,
                status.name());
        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void notifyPlaylistExpanded(Playlist expandedPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (expandedPlaylist != null) {
            // Replaces the loaded playlist, so a later save or expand works on the expanded one.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID,
                    expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Each extra is added only when it is known; a load error passes the file name, an expand
     * error the playlist id.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio605987_PlaylistManager.EXTRA_PARAM_STATUS,
                status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(Audio605987_PlaylistManager.EXTRA_PARAM_FILENAME,
                    fileName);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(Audio605987_PlaylistManager.EXTRA_PARAM_PLAYLIST_ID,
                    playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
