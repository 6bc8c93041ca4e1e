/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A single static playlist is shared between
 * instances: a successful load or expand replaces it, and a save writes it to a file. Each step
 * records a PlaylistStatus both in a field and in a private SharedPreferences file, so other
 * components can poll progress through readStatus and the is... helpers without binding. A cancel
 * request is handled on the main thread in onStartCommand, which sets flags and cancel modes that
 * the worker checks after a load or expand returns.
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
 * An {@link android.app.IntentService IntentService} subclass for handling asynchronous task
 * requests on the playlist.
 */
public class Audio605983_PlaylistManager extends IntentService {

    // Let's have just one playlist in memory
    private static Playlist currentPlaylist   = null;
    private static final String PREFIX        = "com.zenvetec.musicedcosta.Audio605983.PlaylistManager.";

    // Name of the SharedPreferences file holding the status
    private static final String SHARED_PREFS_NAME = "com.zenvetec.musicedcosta.Audio605983.PlaylistManager";

    // Current playlist status will be SharedPreferences on this key
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    /**
     * Actions are matched in onHandleIntent; ACTION_CANCEL is also intercepted earlier, on the
     * main thread, in onStartCommand.
     */
    public static final String ACTION_LOAD          = "com.zenvetec.musicedcosta.Audio605983.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE          = "com.zenvetec.musicedcosta.Audio605983.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND        = "com.zenvetec.musicedcosta.Audio605983.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.zenvetec.musicedcosta.Audio605983.PlaylistManager.action.CANCEL";

    /**
     * Resource ids of string arrays read by ACTION_EXPAND; each defaults to 0 when the extra is
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID   = "com.zenvetec.musicedcosta.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID   = "com.zenvetec.musicedcosta.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenvetec.musicedcosta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenvetec.musicedcosta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Used by load, save and expand requests and echoed back in their broadcasts.
     */
    public static final String EXTRA_FILENAME   = "com.zenvetec.musicedcosta.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for ACTION_LOAD; a missing extra means one day, and 0 turns the
     * age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS   = "com.zenvetec.musicedcosta.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.zenvetec.musicedcosta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID    = "com.zenvetec.musicedcosta.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell why
     * a request failed.
     */
    public static final String EXTRA_STATUS       = "com.zenvetec.musicedcosta.PlaylistManager.extra.STATUS";

    /**
     * All of these are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zenvetec.musicedcosta.Audio605983.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenvetec.musicedcosta.Audio605983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zenvetec.musicedcosta.Audio605983.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenvetec.musicedcosta.Audio605983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.zenvetec.musicedcosta.Audio605983.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because the worker thread creates it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by ACTION_CANCEL in onStartCommand; the worker checks it after a load returns and
     * before an expand starts.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status that setStatus also persists; broadcastError reads it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio605983_PlaylistManager() {
        super("Audio605983_PlaylistManager");
    }


    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * whatever the age of the file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create an Intent to start the Audio service
        Intent intent = new Intent(
                Audio605983_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio605983_PlaylistManager.class
        );

        // Attach filename extra
        intent.putExtra(
                EXTRA_FILENAME,
                filename
        );

        // Disable MAX_AGE to indicate ALWAYS load
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L
        );

        // Passing 0 for the age means onHandleIntent does not fall back to its one-day default,
        // and loadPlaylist skips the staleness test.
        return intent;
    }

    /**
     * Handles action loading the playlist in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        // Kept in a field rather than a local so onStartCommand and onDestroy can set its cancel
        // mode while load blocks the worker thread.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Try to load
                long dateNow = System.currentTimeMillis();
                // dateNow is taken before this call, so the time spent loading does not add to the
                // computed age.
                playlistFile.load(this, filename);
                // A cancelled load returns without a status change; the caller then reports the
                // cancel. A file that could not be read is ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Check date if MAX_AGE enabled
                long age = dateNow - playlistFile.timestamp;
                // Example: dateNow 10,000 and timestamp 4,000 give an age of 6,000, which is
                // stale with maxAgeMs 5,000. A negative age, meaning a file dated after now, also
                // counts as stale.
                if (maxAgeMs > 0L && (age < 0L || age > maxAgeMs)) {
                    // Not good enough
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Loaded successfully
                Playlist playlist = playlistFile.toPlaylist(this);

                // Make this the NOW PLAYING list
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, while onHandleIntent sets the static
                // current playlist only after its cancel checks.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException e) {
                // Failed to load
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // Failed to load
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached only after one of the catches, with status NOT_FOUND or ERROR_LOADING;
        // FileNotFoundException is caught first because it extends IOException.
        return null;
    }


    /**
     * Reads the persisted status, so it works from any context and after the service has stopped.
     * A missing key gives UNKNOWN; a stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper anchor) {

        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = anchor.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SHARED_PREFS_STATUS_KEY)) {
                String statusName = sp.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                retval = PlaylistStatus.valueOf(statusName);
            }
        }
        return retval;
    }


    public static String getPrefix() {
        return PREFIX;
    }


    /**
     * Static, so the playlist outlives each service instance; ACTION_SAVE and ACTION_EXPAND both
     * start from it.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio605983_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * Writes the playlist to the file and ends in SAVED with a PLAYLIST_SAVED broadcast, or in
     * ERROR_SAVING with an error broadcast. A null playlist, a null or empty filename, or an
     * IOException all take the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        Intent broadcast;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Setting SAVING here also tells onDestroy to let this file operation run instead of
            // cancelling it.
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, as loads do, so the cancel paths can reach it.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    // Try to save
                    playlistFile.save(this, filename);

                    // Saved successfully
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            EXTRA_FILENAME,
                            filename
                    );
                    broadcastManager.sendBroadcast(broadcast);

                    // Returning here skips the error status and error broadcast below.
                    return;
                }
                catch (IOException e) {
                    // Failed to save
                    e.printStackTrace();
                }
            }
        }

        // Error of some sort
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case broadcastError leaves it out of the intent.
        broadcastError(filename, null);
    }


    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * a readStatus on another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Reports the current value of status, so every caller sets the status before calling this. A
     * null filename or id is left out of the intent rather than sent as an empty extra.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                EXTRA_STATUS,
                status.name()
        );
        if (filename != null) {
            broadcast.putExtra(
                    EXTRA_FILENAME,
                    filename
            );
        }
        if (playlistId != null) {
            broadcast.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId
            );
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These helpers read the stored status, so they report the last status written even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper anchor) {
        return (readStatus(anchor) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper anchor) {
        PlaylistStatus status = readStatus(anchor);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper anchor) {
        PlaylistStatus status = readStatus(anchor);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {

        super.onCreate();

        // Created before any intent is handled, since onCreate precedes onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During a save the file operation is left to finish; otherwise a pending or running load
        // is marked cancelled. An unfinished expander is cancelled in either case.
        if (status == PlaylistStatus.SAVING) {
            // Let a running save finish
        }
        else {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        // Cancellation is requested before the superclass shuts down the worker.
        super.onDestroy();
    }


    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Handle all kinds of action
        if (intent == null) {
            // Ignore error - nothing to do
        }
        else {
            // IntentService queues intents and handles them one at a time on a single worker
            // thread, so load, save and expand never overlap within one instance.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME
                );
                // Without the extra the limit is DateUtils.DAY_IN_MILLIS; createLoadIntent sends 0
                // to load files of any age.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        android.text.format.DateUtils.DAY_IN_MILLIS
                );
                if (filename == null || "".equals(filename)) {
                    // Broadcast failed load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // The order sets precedence: a service-level cancel wins, then a cancelled
                    // file or expander, then a null result. So a load cancelled after it succeeded
                    // is still reported as CANCELLED_LOADING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if ((playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // loadPlaylist leaves the status at LOADING on a cancel, so the cancel
                        // status is set here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Broadcast failed load
                        Intent broadcast = new Intent();
                        // EXTRA_STATUS tells receivers why the load failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                EXTRA_STATUS,
                                status.name()
                        );
                        broadcast.putExtra(
                                EXTRA_FILENAME,
                                filename
                        );
                        // Unlike the cancel and empty-filename paths, a failed load sends
                        // PLAYLIST_NOT_LOADED rather than the error broadcast.
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        // Broadcast success - not handled locally, so use broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so a receiver that calls getCurrentPlaylist
                        // gets the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(
                                EXTRA_FILENAME,
                                filename
                        );
                        broadcast.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id
                        );
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, so the status reads SAVING from the start of the
                // request.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME
                );
                // Saves whatever playlist was last loaded or expanded; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so later changes to the static field during the expand do
                // not affect this request.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra gives 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers supply
                    // all four ids.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0
                    );
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0
                    );
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0
                    );
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0
                    );
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME
                    );
                    // Both a non-empty filename and the flag are required. A null filename still
                    // passes the empty-string test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (
                            ! "".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false
                            )
                    );

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the expand starts ends the request here without
                    // touching resources.
                    if (cancelled) {
                        // Broadcast cancelled expand
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in a field so onStartCommand and onDestroy can cancel it
                            // during expand.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title
                            );
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's folder and
                                // metadata; expand then takes the four resource arrays, and build
                                // produces the new playlist.
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.titles = playlist.titles;
                                playlistExpander.descriptions = playlist.descriptions;
                                playlistExpander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = playlistExpander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }

                    // The cancel check comes before the null check so a cancelled expand is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Broadcast cancelled expand
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null) {
                        // Broadcast failed expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // Broadcast success - not handled locally, so use broadcast
                        setStatus(PlaylistStatus.EXPANDED);

                        // Make this the NOW PLAYING list
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before the broadcast so receivers read the
                        // expanded one.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id
                        );
                        broadcastManager.sendBroadcast(broadcast);

                        // Option to auto save expanded playlist
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so status moves from EXPANDED to
                            // SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do in IntentService - see onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, which lets a cancel take effect while
     * the worker is busy. The superclass call still queues the cancel intent, and onHandleIntent
     * ignores it; stopSelf asks the service to stop, which reaches onDestroy and its cancel logic.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handle just small set of cancel actions right here in this main thread
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
