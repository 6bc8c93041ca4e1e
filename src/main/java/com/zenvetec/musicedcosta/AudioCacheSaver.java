/*
 * Saves a pooled audio cache to its file on a single worker thread that all instances share, so
 * saves run one after another.
 */
package com.zenvetec.musicedcosta;

import android.content.Intent;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the pooled cache of FILENAME to the app's file of that name and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends CacheHelperService {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    @Override
    ExecutorService worker() {
        return WORKER;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base's startForeground() is called before the usual start handling, so a save keeps
        // running with the service in the foreground.
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void handle(Intent request) {
        final String filename = request.getStringExtra(EXTRA + "FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // A name with no pooled cache leaves the file untouched and answers ERROR. A save that
        // throws also answers ERROR, because result is only set to SAVED after save() returns.
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException | RuntimeException ignored) {
            }
        }
        reply("com.zenvetec.musicedcosta.AudioCacheSaver.broadcast." + result, request);
    }
}
