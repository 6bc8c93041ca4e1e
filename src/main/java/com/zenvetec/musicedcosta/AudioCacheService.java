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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache
 */
public class AudioCacheService extends Service implements CacheInfo {
    /**
     * Static, so the pool outlives any one service instance. It holds the caches handed between
     * this service and the loader, saver and updater, which receive only a file name in their
     * intents. It is created lazily and is a ConcurrentHashMap because the helper services and
     * this service may reach it from different threads.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Assigned in onCreate(). Every broadcast helper depends on it, so none may run before
     * onCreate().
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Empty means no current file. setCurrent() uses that to merge instead of save on the first
     * switch.
     */
    private String currentFilename = "";
    private String loadingFilename;
    private String pendingFilename = "";
    private String savingFilename;
    /**
     * Number of downloads started by download() whose completion has not been handled yet. While
     * it is above 0 the service stays in the foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys queued or downloading. It is lazily created and set back to null when emptied, so every
     * reader checks for null.
     */
    private Set<String> pendingDownloads;
    private StatusListener externalStatusListener;
    /**
     * Both times are System.currentTimeMillis() values compared only by hasChanges().
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * This listener must stay declared above the cache field. Field initializers run in textual
     * order, so the cache built at construction receives this listener only because it is already
     * assigned by then.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = (key, filePath, success) -> {
        if (success) {
            broadcastDeleted(key, filePath);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * The cache used by the service.
     */
    AudioCacheMap cache = new AudioCacheMap(mapDeleteListener);

    /**
     * Every status change of the current cache stamps lastChangeTime, which is what makes
     * hasChanges() true and lets saveIfChanged() write the cache later.
     */
    private StatusListener cacheStatusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();

        // broadcast change of status
        final Intent intent = new Intent();
        intent.setAction("com.zenvetec.musicedcosta.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvetec.musicedcosta.extra.STATUS", status.name());
        intent.putExtra("com.zenvetec.musicedcosta.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);

        // publish to external listeners
        if (externalStatusListener != null) {
            externalStatusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Add a cache to an application-wide pool of caches
     * indexed by name
     *
     * @param filename Name of the cache
     * @param cache    The cache instance
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored and the pool is left unchanged.
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();

            if (cachesByName == null) {
                return;
            }
        }

        // Passing a null cache removes the name from the pool.
        if (cache != null) {
            cachesByName.put(filename, cache);
        } else {
            cachesByName.remove(filename);
        }
    }

    /**
     * Get a cache by name
     *
     * @param filename Name of the cache
     * @return The cache instance, if found
     */
    public static AudioCacheMap getCache(String filename) {
        // A null or empty name, or no pool yet, gives null rather than an exception.
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        AudioCacheMap foundCache = null;
        if (cachesByName != null) {
            foundCache = cachesByName.get(filename);
        }
        return foundCache;
    }

    /**
     * Write the current cache to disk,
     * if changes were made to it since the last save.
     */
    private void saveIfChanged() {
        // A change stamp newer than the last acknowledged save triggers a save of the current file
        // under the current name.
        if (hasChanges()) {
            System.currentTimeMillis();
            startSave(currentFilename, cache);
        }
    }

    /**
     * Save a "not found" flag for a file
     *
     * @param context  Context
     * @param filename Name of the file that was not found
     */
    private static void markNotFound(Context context, final String filename) {
        // A null or empty name is not recorded, so the bare "notfound_" key is never written.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPrefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) {
            return;
        }
        // Same key format as prefetch() reads. apply() writes to disk asynchronously, but the
        // in-memory preferences see the flag at once.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Start the service used to save a cache to disk
     *
     * @param filename Name of the cache
     * @param cache    The cache to save to disk
     */
    private void startSave(String filename, AudioCacheMap cache) {
        // savingFilename blocks a second save of the same file while one is running. It is cleared
        // only by the saver's SAVED, CANCELLED or ERROR broadcast for that name, or when the saver
        // receiver is registered or unregistered.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The saver is given only the filename, so the cache object must be in the pool under that
        // name before the saver starts.
        registerCache(filename, cache);
        saverIntent.putExtra("com.zenvetec.musicedcosta.extra.FILENAME", filename);
        // The saver echoes the start time back with SAVED, so a change made while it runs still
        // counts as unsaved.
        saverIntent.putExtra("com.zenvetec.musicedcosta.extra.TIMESTAMP", System.currentTimeMillis());
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Switch current file
     *
     * @param filename Name of the file
     * @param storeOld True to keep the current cache's entries: merged into an existing cache for
     *                 the file, or kept as the file's cache until it is loaded
     */
    private void switchTo(String filename, boolean storeOld) {
        // Two paths. With no pooled cache, a new empty cache (with storeOld, the current one)
        // becomes current at once and the file is loaded in the background. With a pooled cache,
        // that instance becomes current and takes over this service's listeners.
        final AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // create an empty cache, or with storeOld keep the current one, and load the file
            // from disk
            if (!storeOld || this.cache == null) {
                this.cache = new AudioCacheMap(mapDeleteListener);
            }
            this.cache.statusListener = cacheStatusListener;
            // The cache is pooled under the name straight away. When LOADED arrives for the
            // current file, switchTo runs again and finds the loaded cache, into which this one is
            // merged. The merge below is skipped when the pooled entry is the current instance.
            registerCache(filename, this.cache);
            startLoad(filename);
        } else {
            // switch the current cache
            cache.deleteListener = mapDeleteListener;
            cache.statusListener = cacheStatusListener;
            // storeOld carries entries of the outgoing cache into the incoming one. setCurrent
            // passes true only when no file was current before, so entries gathered before any
            // file was set are not lost.
            if (storeOld) {
                // merge the current cache into the newly-loaded cache
                if (this.cache != null && cache != this.cache) {
                    cache.merge(this.cache);
                }
            }
            this.cache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Check if the cache has changed since it was last saved
     *
     * @return True if changed, false otherwise
     */
    private boolean hasChanges() {
        // Both times are in milliseconds and start at 0, so a freshly created service reports no
        // changes. Example: a change at 1000 and a save acknowledged at 1200 give false; a further
        // change at 1500 gives true. lastSaveTime is the time the save started, set when its SAVED
        // broadcast arrives.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Make the pooled cache of a file the current cache, merging the
     * current cache into it, and delete the file from disk,
     * if the file is not the current file
     *
     * @param filename Name of the file
     * @return True if a pooled cache was found for the file, false otherwise
     */
    private boolean mergeAndDelete(String filename) {
        // Merging the current file into itself is refused. This also stops the current file from
        // being deleted from disk below.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }

        // try getting the cache from the global pool of caches
        final AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            return false;
        }

        if (cache != null) {
            cache.deleteListener = mapDeleteListener;
            cache.statusListener = cacheStatusListener;
            if (cache != this.cache && this.cache != null) {
                cache.merge(this.cache);
            }
            // the found cache becomes the current one
            this.cache = cache;
            // The merged instance is pooled under the current file's name, so later saves and
            // lookups by that name find the instance that now holds both sets of entries.
            registerCache(currentFilename, this.cache);
        }

        final File cacheFile = getFileStreamPath(filename);
        final String deleteFilepath = cacheFile.getAbsolutePath();

        // delete the cache file from disk
        if (cacheFile.exists()) {
            // The delete runs asynchronously and its outcome is not reported.
            final FileDeleteTask deleteTask = new FileDeleteTask(success -> {
            });
            final String args[] = {deleteFilepath};
            deleteTask.execute(args);
        }

        // don't prefetch this file again
        markNotFound(this, filename);

        // the merged and deleted cache is no longer in the global pool of caches
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            // The prefetched name is dropped from the pool only after its cache has been
            // re-registered under currentFilename, so the merged instance stays reachable.
            cachesByName.remove(filename);
        }

        return true;
    }

    /**
     * Gets a notification builder that is the basis of all notifications
     * posted to the Android notification drawer
     *
     * @return A NotificationCompat.Builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is cached. Settings such as setProgress from an earlier update carry
            // over into later notifications unless they are set again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves a cache to disk
     *
     * @param filename Name of the cache
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Broadcast an error
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zenvetec.musicedcosta.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvetec.musicedcosta.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load a cache from disk, using a background load service
     *
     * @param filename Name of the file
     */
    final void startLoad(String filename) {
        // loadingFilename blocks a repeat load of the same file until a LOADED, CANCELLED,
        // FILE_NOT_FOUND or ERROR broadcast clears it.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }

        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.zenvetec.musicedcosta.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);
        // A file that was waiting behind a save is no longer waiting once its load has started.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Set the progress of a file in the cache
     *
     * @param fromUri  Source, or cache key, of the file
     * @param progress Progress
     */
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * Change the status of a file in the cache
     *
     * @param fromUri Source, or cache key, of the file
     * @param status  New status
     */
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Broadcast a file of the cache has been downloaded
     *
     * @param fromUri Source, or cache key, of the file
     * @param toPath  Full path of the file
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.zenvetec.musicedcosta.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenvetec.musicedcosta.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the downloaded flag on a file in the cache
     *
     * @param fromUri     Source, or cache key, of the file
     * @param downloaded  True if the file has been downloaded
     */
    public final void setDownloadFlag(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Download a file for the cache
     *
     * @param fromUri    Source, or cache key, of the file
     * @param forceLoad  Set to true to cause a reload, even if the file has previously been downloaded
     * @param autoplay   Set to true to play the file after it is downloaded
     * @param onComplete Intent to send after the file is downloaded
     * @return True if the download was initiated, is already in progress or the file is already cached, false otherwise
     */
    public final boolean download(String fromUri, boolean forceLoad, boolean autoplay, PendingIntent onComplete) {
        // A file already pending returns true before the counter or the notification is touched.
        // Otherwise activeDownloads would be incremented for a download whose completion is
        // decremented only once.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // check for previous download
        if (!forceLoad) {
            if (cache.isCached(fromUri)) {
                final String toPath = cache.getFilePath(fromUri);
                final File cachedFile = new File(toPath);
                // An entry marked cached whose file is missing from disk falls through and is
                // downloaded again.
                if (cachedFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.zenvetec.musicedcosta.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", fromUri);
                    intent.putExtra("com.zenvetec.musicedcosta.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
        }

        // The pending set and cache status are left untouched when storage is unavailable.
        if (!CachePolicy.isStorageAvailable()) {
            return false;
        }

        // show a notification while downloads are in progress
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted only once the downloader will be started, so each increment is paired with one
        // decrement in a DOWNLOADED, CANCELLED or ERROR handler.
        // The foreground notification is removed when the count reaches 0, and the count is
        // clamped so it never goes negative.
        activeDownloads++;
        // The same notification id is used by the PROGRESS handler, so progress updates replace
        // this foreground notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);

        // queuing the download
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        final File cacheDir = new File(cache.getDirectory());
        cacheDir.mkdirs();

        // The path is stored in the entry before the intent is built, and the intent reads it back
        // from the cache.
        final String toPath = cache.createFilePath(fromUri);
        cache.setFilePath(fromUri, toPath);

        final Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.zenvetec.musicedcosta.extra.TO_PATH", cache.getFilePath(fromUri));
        downloaderIntent.putExtra("com.zenvetec.musicedcosta.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY", autoplay);
        // The downloader echoes this name back in its broadcasts. FileDownloaderReceiver uses it
        // to tell whether a result belongs to the current cache or to a cache file that is no
        // longer current.
        downloaderIntent.putExtra("com.zenvetec.musicedcosta.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloaderIntent.putExtra("com.zenvetec.musicedcosta.extra.TIMESTAMP", System.currentTimeMillis());
        if (onComplete != null) {
            downloaderIntent.putExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY_INTENT", onComplete);
        }
        // OVERWRITE is always false here, whatever forceLoad is. forceLoad only skips the
        // already-cached check above.
        downloaderIntent.putExtra("com.zenvetec.musicedcosta.extra.OVERWRITE", false);
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.zenvetec.musicedcosta.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(downloaderIntent);
        // The key is recorded as pending only after the downloader has been started. A repeat call
        // for the same key then returns early at the top.
        addPending(fromUri);

        return true;
    }

    /**
     * Broadcast a file was deleted
     *
     * @param fromUri Source, or cache key, of the file
     * @param toPath  Full path of the file
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.zenvetec.musicedcosta.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenvetec.musicedcosta.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefetch a file
     *
     * @param filename Name of the file
     */
    public final void prefetch(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        // determine if the file needs to be prefetched
        boolean fetchIt;
        if (filename.length() <= 0) {
            fetchIt = false;
        } else {
            // check if the file was previously not found
            final SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs == null) {
                fetchIt = true;
            } else {
                // Key format must match markNotFound(): "notfound_" followed by the file name, in
                // the "AudioCacheService" preferences file.
                final String key = "notfound_" + filename;
                fetchIt = !sharedPrefs.getBoolean(key, false);
            }
        }

        // The prefetch load does not set loadingFilename, so it never blocks startLoad() for the
        // current file. Its LOADED or FILE_NOT_FOUND result is recognised by the MERGE_AND_DELETE
        // extra instead.
        if (fetchIt && !filename.equals(this.currentFilename)) {
            // filename is not the current file -
            // load it into the cache
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.zenvetec.musicedcosta.extra.FILENAME", filename);
            loaderIntent.putExtra("com.zenvetec.musicedcosta.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Broadcast an error message
     *
     * @param filename     Name of the file that generated the error
     * @param errorMessage Error message
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.zenvetec.musicedcosta.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvetec.musicedcosta.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zenvetec.musicedcosta.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the current cache file
     *
     * @param filename Name of the file
     */
    public final void setCurrent(String filename) {
        // Unlike the static helpers, a null name is not guarded here; an empty name is ignored.
        if (filename.length() <= 0) {
            return;
        }

        // Re-selecting the current file does nothing. No save or reload is started.
        if (cache != null) {
            if (filename.equals(this.currentFilename)) {
                return; // already current
            }
            // No previous file: the current cache is merged into the new file's cache instead of
            // being saved under an empty name.
            if (currentFilename == null || currentFilename.length() <= 0) {
                // no previous file - keep the current cache
                switchTo(filename, true);
                return;
            } else {
                // save the old cache
                registerCache(this.currentFilename, cache);
                saveCache(currentFilename);
            }
        }

        // Also reached when cache is null; the switch then happens without a merge.
        switchTo(filename, false);
    }

    /**
     * Determine if a file is pending download (queued or downloading)
     *
     * @param fromUri Source, or cache key, of the file
     * @return True if the file is pending, false otherwise
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * "Simple" download - download a file
     * without placing extra constraints on the download
     *
     * @param fromUri Source URI
     * @return True if the download was initiated, is already in progress or the file is already cached, false otherwise
     */
    public final boolean downloadSimple(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Cancel an in-progress download
     *
     * @param fromUri Source, or cache key, of the file
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        final CacheItem.CacheState state = cache.getStatus(fromUri);
        // Only downloads that have not finished are cancelled. The downloader is told which cache
        // file the key belongs to, so its CANCELLED broadcast can be matched.
        if (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent("com.zenvetec.musicedcosta.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", fromUri);
            intent.putExtra("com.zenvetec.musicedcosta.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.zenvetec.musicedcosta.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Delete a file from the cache
     *
     * @param fromUri Source, or cache key, of the file
     * @return True if the file is cached and the deletion was handled, false otherwise
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // False means nothing was done: no cache, no key, no storage, or the key is not cached.
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !CachePolicy.isStorageAvailable() || !cache.isCached(fromUri)) {
            return false;
        }
        final String filePath = cache.getFilePath(fromUri);
        // An entry without a path counts as handled and is left unchanged.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        final File file = new File(filePath);
        // The entry is reset only after the file is gone. With the file on disk this happens in
        // the delete callback; with no file on disk it happens at once.
        if (file.exists()) {
            final FileDeleteTask deleteTask = new FileDeleteTask(success -> {
                if (success) {
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, filePath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                }
            });
            final String[] filelist = {filePath};
            deleteTask.execute(filelist);
            return true;
        } else {
            // The file is already gone, so the entry is reset synchronously and no DELETED
            // broadcast is sent.
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Get a CacheItem by key
     *
     * @param fromUri Source, or cache key, of the file
     * @return The cache entry associated with the key
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }

        // Callers get a placeholder entry instead of null while no cache exists.
        return CacheItem.empty();
    }

    /**
     * Check if a file has been successfully downloaded
     *
     * @param fromUri Source, or cache key, of the file
     * @return True if downloaded, false otherwise
     */
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }

        return false;
    }

    /**
     * Check if a file exists in the cache
     *
     * @param fromUri Source, or cache key, of the file
     * @return True if cached, false otherwise
     */
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }

        return false;
    }

    /**
     * Get the full path of a file
     *
     * @param fromUri Source, or cache key, of the file
     * @return The full path of the file
     */
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }

        return "";
    }

    /**
     * Broadcast that a file has been loaded into the cache
     *
     * @param filename Name of the file
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.zenvetec.musicedcosta.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvetec.musicedcosta.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a load or save was cancelled
     *
     * @param filename The name of the file
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.zenvetec.musicedcosta.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvetec.musicedcosta.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one passed to the notification builder. On Android 8.0
            // and later, notifications posted to a channel that was never created are not shown.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A cache is also replaced when it is AudioCacheMap.EMPTY, so the service never works on
        // that instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // create an empty cache
            cache = new AudioCacheMap(mapDeleteListener);
        }
        // The field initializer builds the cache without a status listener; it is attached here,
        // once the broadcast manager exists for the listener to use.
        cache.statusListener = cacheStatusListener;

        // register local broadcast receivers for the helper services
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenvetec.musicedcosta.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenvetec.musicedcosta.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenvetec.musicedcosta.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zenvetec.musicedcosta.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenvetec.musicedcosta.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenvetec.musicedcosta.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenvetec.musicedcosta.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenvetec.musicedcosta.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // A new receiver means no save result can be pending for this instance, so the
                // save guard starts open.
                savingFilename = ""; // no saves in progress
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenvetec.musicedcosta.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenvetec.musicedcosta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenvetec.musicedcosta.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenvetec.musicedcosta.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Same for loads: the duplicate-load guard starts open.
                loadingFilename = ""; // no loads in progress
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenvetec.musicedcosta.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenvetec.musicedcosta.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenvetec.musicedcosta.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = ""; // no saves in progress
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = ""; // no loads in progress
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs after the receivers are unregistered, so the saver started here reports back
        // to no one in this instance. lastSaveTime is not updated by that save.
        saveIfChanged();

        // The cache may stay in the static pool after this service is gone. Clearing its listeners
        // stops it from calling back into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handle an intent
     *
     * @param intent  The intent
     * @param flags   A bit mask representing flags
     * @param startId A unique integer representing this specific request to start
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        switch (intent.getAction()) {
            case "com.zenvetec.musicedcosta.AudioCache.action.START":
                break;

            case "com.zenvetec.musicedcosta.AudioCache.action.SAVE_CACHE": {
                String filename = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    filename = currentFilename;
                }
                // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always writes. With no
                // FILENAME, the current file is saved.
                final boolean onlyIfChanged = intent.getBooleanExtra("com.zenvetec.musicedcosta.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChanges()) {
                    saveCache(filename);
                }
            }
            break;

            case "com.zenvetec.musicedcosta.AudioCache.action.LOAD_CACHE": {
                String filename = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FILENAME");
                // With no FILENAME, the current file is reloaded, subject to the duplicate-load
                // guard in startLoad().
                if (filename == null || filename.length() <= 0) {
                    filename = currentFilename;
                }
                startLoad(filename);
            }
            break;

            case "com.zenvetec.musicedcosta.AudioCache.action.SET_ITEM":
                break;

            case "com.zenvetec.musicedcosta.AudioCache.action.DOWNLOAD": {
                String fromUri = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.zenvetec.musicedcosta.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoplay, autoplayIntent);
            }
            break;

            case "com.zenvetec.musicedcosta.AudioCache.action.DELETE": {
                String fromUri = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
            break;
        }

        // do not restart the service after it is killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind() when a client binds again after all have
        // unbound.
        return true;
    }

    /**
     * Broadcast receiver for audio cache updater events
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenvetec.musicedcosta.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenvetec.musicedcosta.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.zenvetec.musicedcosta.extra.PATH");
                    // Autoplay is run before the pending set and counter are settled, and only
                    // when the AUTOPLAY flag was copied through from the downloader's extras.
                    if (intent.getBooleanExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY", false)) {
                        // run the autoplay intent
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A key still pending here was started by this service for a cache file that
                    // is no longer current; its completion closes that download's count. A key not
                    // pending still gets the DOWNLOADED broadcast, but the counter is left
                    // unchanged.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Reaching 0 saves the current cache and drops the foreground state. The
                        // clamp keeps extra decrements from driving the count below 0.
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // A completion for a key this service did not count is still announced, so
                        // listeners learn of downloads started by another instance.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.zenvetec.musicedcosta.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenvetec.musicedcosta.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.zenvetec.musicedcosta.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenvetec.musicedcosta.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for file downloader events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String targetFilename = intent.getStringExtra("com.zenvetec.musicedcosta.extra.AUDIO_CACHE_FILENAME");
            // A null AUDIO_CACHE_FILENAME counts as not current. Events for other cache files are
            // still applied to the current cache when it already has the key marked downloaded.
            final boolean isCurrentFilename = targetFilename != null && targetFilename.equals(currentFilename);

            if ("com.zenvetec.musicedcosta.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // download started
                String fromUri = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FROM_URI");
                // This block does not return. The later checks compare different action strings,
                // so nothing else runs for a DOWNLOADING event.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFilename || cache.isDownloaded(fromUri))) {
                    final String toPath = intent.getStringExtra("com.zenvetec.musicedcosta.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);

                    final Intent audioIntent = new Intent();
                    audioIntent.setAction("com.zenvetec.musicedcosta.AudioCache.broadcast.DOWNLOADING");
                    audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    audioIntent.putExtra("com.zenvetec.musicedcosta.extra.FROM_URI", fromUri);
                    audioIntent.putExtra("com.zenvetec.musicedcosta.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(audioIntent);
                }
            }

            if ("com.zenvetec.musicedcosta.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // download finished
                final String fromUri = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cache.isDownloaded(fromUri)) {
                        final String toPath = intent.getStringExtra("com.zenvetec.musicedcosta.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY", false)) {
                            // run the autoplay intent
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.zenvetec.musicedcosta.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // For the current file, the counter is decremented even if the key is no
                        // longer in the pending set, matching the increment made in download().
                        final boolean wasPending = isCurrentFilename || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (wasPending) {
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A completion for another cache file is also forwarded to AudioCacheUpdater
                    // to mark the key downloaded in that file. The updater's SAVED broadcast then
                    // runs autoplay and settles the pending set and counter in
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFilename) {
                        // the download belongs to another cache file - update that file
                        String toPath = intent.getStringExtra("com.zenvetec.musicedcosta.extra.TO_PATH");
                        if (targetFilename != null && !targetFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.zenvetec.musicedcosta.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied so the updater can hand them back with its SAVED
                                // broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // These are set after putExtras so they replace any copied values with
                            // the same keys.
                            updaterIntent.putExtra("com.zenvetec.musicedcosta.extra.AUDIO_CACHE_FILENAME", targetFilename);
                            updaterIntent.putExtra("com.zenvetec.musicedcosta.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.zenvetec.musicedcosta.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            if ("com.zenvetec.musicedcosta.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // progress update
                final String fromUri = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFilename || cache.isDownloaded(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.zenvetec.musicedcosta.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zenvetec.musicedcosta.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.zenvetec.musicedcosta.extra.TO_PATH");

                    // show the file name without its directory
                    String label;
                    int lastSlash = -1;
                    if (toPath == null) {
                        label = "";
                    } else {
                        // Only the last path segment is shown. Example:
                        // "/data/files/audio/abc.mp3" gives "abc.mp3". A backslash is tried only
                        // when no forward slash exists, and a path with neither is shown whole.
                        lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            label = toPath.substring(lastSlash + 1);
                        } else {
                            label = toPath;
                        }
                    }

                    // Byte counts are narrowed to int for setProgress. Missing extras default to 0
                    // for both values.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(label)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Same id as the foreground notification, so this updates it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.zenvetec.musicedcosta.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // download cancelled
                final String fromUri = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFilename || cache.isDownloaded(fromUri))) {
                    // The status is set whenever the event is accepted. The pending set and
                    // counter are touched only for the current file or a key still pending, so a
                    // cancel for a key never counted here leaves activeDownloads alone.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.zenvetec.musicedcosta.FileDownloader.broadcast.ERROR".equals(action)) {
                // an error occurred
                final String fromUri = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFilename || cache.isDownloaded(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    // see if an error message accompanies the error
                    final String errMsg = intent.getStringExtra("com.zenvetec.musicedcosta.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        final Intent audioIntent = new Intent();
                        audioIntent.setAction("com.zenvetec.musicedcosta.AudioCache.broadcast.ERROR");
                        audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        audioIntent.putExtra("com.zenvetec.musicedcosta.extra.ERROR_MESSAGE", errMsg);
                        audioIntent.putExtra("com.zenvetec.musicedcosta.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(audioIntent);
                    } else {
                        broadcastError();
                    }

                    // Same accounting rule as for cancellation: only downloads counted by
                    // download() or still pending are decremented.
                    if (isCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache loader events
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenvetec.musicedcosta.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean deleteAndMerge = intent.getBooleanExtra("com.zenvetec.musicedcosta.extra.MERGE_AND_DELETE", false);
                    if (deleteAndMerge) {
                        // A prefetched file is merged into the current cache instead of becoming
                        // current. lastChangeTime is bumped so the merged result is written by the
                        // next saveIfChanged().
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchTo(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // cache is now changed since last save
                        lastChangeTime = System.currentTimeMillis();

                        // broadcast the load completed message
                        broadcastLoaded(filename);

                        // Cleared last, so a LOAD_CACHE request arriving during the steps above is
                        // still suppressed as a duplicate.
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.zenvetec.musicedcosta.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.zenvetec.musicedcosta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FILENAME");
                final boolean deleteAndMerge = intent.getBooleanExtra("com.zenvetec.musicedcosta.extra.MERGE_AND_DELETE", false);
                // A missing prefetch file is only recorded, never reported as an error. A missing
                // file for a requested load is reported only if it is the load still in progress.
                if (deleteAndMerge) {
                    // record the fact that the file was not found,
                    // so it isn't prefetched again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // broadcast that an audio load error occurred
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }


            if ("com.zenvetec.musicedcosta.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FILENAME");
                final boolean deleteAndMerge = intent.getBooleanExtra("com.zenvetec.musicedcosta.extra.MERGE_AND_DELETE", false);
                // Prefetch failures are silent. Only the load tracked by loadingFilename produces
                // an error broadcast.
                if (!deleteAndMerge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receive saved broadcasts from the AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenvetec.musicedcosta.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FILENAME");
                if (filename != null) {
                    // Results for a name other than the save in progress are ignored, so an older
                    // save's broadcast cannot clear the current save's guard or stamp
                    // lastSaveTime.
                    if (filename.equals(savingFilename)) {
                        lastSaveTime = intent.getLongExtra("com.zenvetec.musicedcosta.extra.TIMESTAMP", 0L);
                        final Intent audioCacheIntent = new Intent();
                        audioCacheIntent.setAction("com.zenvetec.musicedcosta.AudioCache.broadcast.SAVED");
                        audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        audioCacheIntent.putExtra("com.zenvetec.musicedcosta.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(audioCacheIntent);

                        savingFilename = "";

                        // check for previously-queued load requests
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            // A load queued in pendingFilename starts only once no save is in
                            // progress. The same hand-off follows CANCELLED and ERROR below.
                            startLoad(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.zenvetec.musicedcosta.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    // check for previously-queued load requests
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.zenvetec.musicedcosta.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.zenvetec.musicedcosta.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    // check for previously-queued load requests
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
