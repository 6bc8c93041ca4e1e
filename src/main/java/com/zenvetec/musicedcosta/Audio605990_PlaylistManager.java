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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * TODO: Recover from process killed by OS while loading, expanding, saving
 */
public class Audio605990_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.zenvetec.musicedcosta.Audio605990.PlaylistManager.";
    }

    /**
     * This action loads a playlist file
     */
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    /**
     * This action expands the textual playlist description, binding it with the resource arrays
     * of the project
     */
    public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    /**
     * This action stores the current playlist to a file
     */
    public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    /**
     * This action cancels whatever the service is doing
     */
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


    private static final String EXTRA_PREFIX = "com.zenvetec.musicedcosta.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Used only with ACTION_EXPAND_PLAYLIST
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Used only with ACTION_EXPAND_PLAYLIST
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Used only with ACTION_EXPAND_PLAYLIST
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Used only with ACTION_EXPAND_PLAYLIST
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Action modifier
     * It's used when the caller wants to save the newly expanded playlist after the expanding step
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * This extra is useful only when the last status is not ready, to let the caller know
     * if for example a status is expanding for a particular playlist or not
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = "com.zenvetec.musicedcosta.Audio605990.PlaylistManager.broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREFS_NAME = "com.zenvetec.musicedcosta.Audio605990.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";


    /**
     * Static, so the playlist outlives a single service instance within the process. It is handed
     * from a load to a later expand or save request.
     */
    private static Playlist currentPlaylist;


    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    volatile private Playlist.PlaylistFile loader;

    volatile private Playlist.PlaylistExpander expander;

    volatile private boolean cancelled;

    /**
     * Persistent broadcaster for use by the service
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the persisted status. broadcastError reads this field, so it must be set before any
     * error broadcast.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio605990_PlaylistManager() {
        super("Audio605990_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Audio605990_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // An explicit 0 turns the age check off. Without this extra, onHandleIntent applies a
        // one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     * Temporary playlist loading
     *
     * @param filename        the playlist file
     * @param maxAgeMillisecs maximum accepted age of the file, 0 for no limit
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (null == loader) {
            return playlist;
        }

        try {
            // The clock is read before the file is, so the time spent reading does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancel returns null without touching status, for the caller to report. A file that
            // could not be read is ERROR_LOADING, and the caller broadcasts NOT_LOADED.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                }
                return playlist;
            }
            long ageMillisecs = now - loader.timestamp;
            // A negative age means the file's timestamp is later than now, and it is rejected like
            // an old file. For example, with the one-day default of 86400000 ms, a file written 25
            // hours earlier has an age of 90000000 ms and is marked STALE. The caller then
            // broadcasts NOT_LOADED with that status.
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > (maxAgeMillisecs))) {
                status = PlaylistStatus.STALE;
                setStatus(status);
                return null;
            }
            // ready to create the playlist object
            playlist = loader.toPlaylist(this);
            status = PlaylistStatus.FRESH;
            setStatus(status);
            // AudioService is told before onHandleIntent stores the playlist and broadcasts
            // LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
            setStatus(status);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            setStatus(status);
        }
        return playlist;
    }

    //todo: on device configuration changes with interim activity start and stop immediate recreate
    //with a cancel and delete for interim data, recognized by activity start on loadtype action,
    //the *resumed* call (possibly used with the .equals on class object) and the starting foreground activity in general


    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Returns UNKNOWN when no status has ever been stored. The stored value outlives the
        // process, so a task killed midway can still read as LOADING, EXPANDING or SAVING.
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio605990_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Persistent storage
     *
     * @param pl               the playlist to save
     * @param playlistfilename the target file
     */
    private void savePlaylist(Playlist pl, String playlistfilename) {
        // A null or empty filename, or no playlist, skips writing and ends in ERROR_SAVING.
        boolean fail = null == pl
                || null == playlistfilename
                || "".equals(playlistfilename);
        if (!fail) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a writer, which lets onDestroy see isRunning() while the
            // save runs.
            loader = new Playlist.PlaylistFile(pl);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, playlistfilename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio605990_PlaylistManager.EXTRA_FILENAME, playlistfilename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                //NOK, handle later
            }
        }


        // Reached on invalid input or on a write failure.
        status = PlaylistStatus.ERROR_SAVING;
        setStatus(status);
        broadcastError(playlistfilename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so readStatus called from another component sees
                // the new state straight away.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error, with the filename and the playlist id when given
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only within this process, so receivers must register with
        // it rather than with the Context.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // load and expand may be stuck
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled regardless of status.
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Semi-stateless service with the exception on the curent playlist object
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                status = PlaylistStatus.LOADING;
                setStatus(status);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);

                // Fails early, and the error broadcast carries the filename only when it is not
                // null.
                if (null == filename || "".equals(filename)) {
                    // failure
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                //TODO: test: if the service stops and restarts, the loader will be null again.
                // This is why the statusCode must also persist on SharedPreferences to know if
                // a load should be started again from scratch
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel received during the load takes precedence over any playlist that was
                // read.
                if (cancelled || ((null != loader) && loader.isCancelled())
                        || ((null != expander) && expander.isCancelled())) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }
                /**
                 * Retrieve status now and tell the application who has started this
                 * Use a Broadcaster
                 *
                 */
                if (null != playlist) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers can fetch it through
                    // getCurrentPlaylist.
                    Audio605990_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }

            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                status = PlaylistStatus.EXPANDING;
                setStatus(status);
                // Expanding works on the playlist kept by an earlier successful load or expand.
                // Without one, the request fails with ERROR_EXPANDING.
                Playlist playlist = null, sourcePlaylist = Audio605990_PlaylistManager.currentPlaylist;

                if (null != sourcePlaylist) {
                    String playlistId = sourcePlaylist.id;
                    // A missing extra leaves the resource id at 0. Callers are expected to supply
                    // all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filenameForSaving = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename.
                    final boolean shouldSave = !"".equals(filenameForSaving)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // TODO: use the cached PlaylistExpander from the PlaylistManager service to remember
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // A local reference avoids re-reading the volatile field on every
                                // use below.
                                Playlist.PlaylistExpander currentExpander = expander;
                                // Carries the source playlist's settings over to the expanded one.
                                currentExpander.extendedTimes = sourcePlaylist.extendedTimes;
                                currentExpander.options = sourcePlaylist.options;
                                currentExpander.properties = sourcePlaylist.properties;
                                currentExpander.flags = sourcePlaylist.flags;

                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    /**
                     * Retrieve status now and tell the application who has started this
                     * Use a Broadcaster
                     *
                     */
                    if ((expander != null) && expander.isCancelled()) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (null != playlist) {
                            status = PlaylistStatus.EXPANDED;
                            setStatus(status);
                            // AudioService receives the expanded playlist, before currentPlaylist is
                            // replaced below.
                            AudioService.onPlaylistExpanded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, a SAVE request writes the expanded playlist.
                            Audio605990_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            status = PlaylistStatus.ERROR_EXPANDING;
                            setStatus(status);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }

                    // Only reached after a successful expand, because cancellation and failure
                    // return earlier.
                    if (shouldSave) {
                        savePlaylist(playlist, filenameForSaving);
                    }
                } else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                    return;
                }

            }

            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // The status is set here and again inside savePlaylist, so readers see SAVING even
                // before the arguments are checked.
                status = PlaylistStatus.SAVING;
                setStatus(status);
                final Playlist pl = Audio605990_PlaylistManager.currentPlaylist;
                final String filenameForSaving = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filenameForSaving);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because onHandleIntent runs requests one at
        // a time on the worker thread. A CANCEL queued there would only run after the job it is
        // meant to stop. The intent is still passed to super, and onHandleIntent then ignores it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class clears this flag. Later load or expand requests handled by the
            // same instance therefore report cancellation.
            cancelled = true;
            if (null != loader) {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
