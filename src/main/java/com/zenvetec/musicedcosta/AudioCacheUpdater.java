package com.zenvetec.musicedcosta;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one: in its pooled cache if there is one, else in the file alone. Answers SAVED or ERROR with
 * all extras of the request.
 */
public class AudioCacheUpdater extends CacheHelperService {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    @Override
    ExecutorService worker() {
        return WORKER;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void handle(Intent request) {
        final String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = request.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(null);
                try {
                    cache.load(this, filename);
                } catch (FileNotFoundException ignored) {
                    // a new file
                }
            }
            cache.setFilePath(key, request.getStringExtra(EXTRA + "PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        } catch (IOException | RuntimeException ignored) {
        }
        reply("com.zenvetec.musicedcosta.AudioCacheUpdater.broadcast." + result, request);
    }
}
