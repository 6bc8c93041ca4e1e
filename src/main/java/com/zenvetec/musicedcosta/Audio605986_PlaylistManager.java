/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps a process-wide current playlist in a static field, and reports each outcome as a local
 * broadcast. Each step records its PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the isXxx helpers. A load
 * reads a saved file and checks its age. An expand builds a new playlist from four string-array
 * resources and may then save it, and a save writes the current playlist to a file. Cancel
 * requests are acted on in onStartCommand, on the calling thread, before the queued work reaches
 * them.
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

public class Audio605986_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.zenvetec.musicedcosta.Audio605986.PlaylistManager";
	private static final String ACTION_PREFIX = "com.zenvetec.musicedcosta.Audio605986.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String EXTRA_PREFIX = "com.zenvetec.musicedcosta.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String BROADCAST_PREFIX = "com.zenvetec.musicedcosta.Audio605986.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; 
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Last status given to setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance and by callers through the static accessors; onHandleIntent
	 * replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by ACTION_CANCEL in onStartCommand and never reset here, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent file loader or saver, kept in a field so a cancel or onDestroy can reach it
	 * while it runs.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio605986_PlaylistManager() {
		super("Audio605986_PlaylistManager");
	}
	
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age;
	 * without this extra a load would get one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio605986_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; only a pending or running load is flagged as
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The status name is the reason receivers get, e.g. ERROR_SAVING or CANCELLED_LOADING, so
	 * callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// setStatus is only called on the worker thread, so the blocking commit does not
				// hold up the main thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted value, so it works without a running service; UNKNOWN when nothing is
	 * stored, and valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			retVal = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio605986_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they need no service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns null for stale, missing, failed or cancelled loads. A cancel leaves the status at
	 * LOADING for the caller to report; a file that could not be read is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist retVal = null;
		// Stored in the field so onStartCommand and onDestroy can cancel this load.
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// Taken before reading, so time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// E.g. a timestamp of 1,000 and now of 61,000 give an age of 60,000, accepted
					// when the max age is at least 60,000; a negative age (timestamp in the
					// future) is rejected.
					final long age = now - fileLoader.timestamp;
					// A max age of zero or less accepts a saved playlist of any age
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						retVal = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(retVal);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist or null or empty filename skip straight to ERROR_SAVING; only a successful
		// save returns early, every other path ends in the error broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves fileLoader alone.
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, so older saved files come back STALE.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
				// No file to read, so the error is reported without calling loadPlaylist.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Three cancel signals count: the flag from onStartCommand, the loader's own
				// state, or the expander field, which may still hold one from an earlier expand
				// request.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						if (playlist != null) {
							final Intent out = new Intent();
							out.setAction(BROADCAST_PLAYLIST_LOADED);
							out.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only here, after a successful load.
							currentPlaylist = playlist;
							out.putExtra(EXTRA_FILENAME, filename);
							out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(out);
						}
					}
					else {
						final Intent out = new Intent();
						out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						out.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn the reason from this: STALE, NOT_FOUND or ERROR_LOADING.
						out.putExtra(EXTRA_STATUS, status.name());
						out.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(out);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
				// during the expand.
				Playlist current = currentPlaylist;
				if (current != null) {
					final String currentPlaylistId = current.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both the flag and a non-empty filename; a null filename passes this
					// check and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this request ran stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else {
						if (current != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander takes id and title here, and description, album,
								// artist and genre below, all from the current playlist.
								expander = new Playlist.PlaylistExpander(current.id, current.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = current.description;
									expander.album = current.album;
									expander.artist = current.artist;
									expander.genre = current.genre;
									// A null result from build leads to ERROR_EXPANDING below.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after building, so a cancel during expansion is reported as
					// cancelled even when a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist; currentPlaylist switches to
							// it just after.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent out = new Intent();
								out.setAction(BROADCAST_PLAYLIST_EXPANDED);
								out.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								out.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(out);
							}
							// The save runs on this same worker thread, moving the status from
							// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpand) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				}
				else {
					// No current playlist means no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Local copy shadows the static field for this save.
				final Playlist currentPlaylist = Audio605986_PlaylistManager.currentPlaylist;
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
