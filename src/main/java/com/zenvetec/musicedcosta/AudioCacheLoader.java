package com.zenvetec.musicedcosta;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a cache file into a new AudioCacheMap, pools it under the file's name and answers
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheHelperService {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    @Override
    ExecutorService worker() {
        return WORKER;
    }

    @Override
    void handle(Intent request) {
        final String filename = request.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            final AudioCacheMap cache = new AudioCacheMap(null);
            cache.load(this, filename);
            // pooled before LOADED is sent: the service looks it up by name
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        reply("com.zenvetec.musicedcosta.AudioCacheLoader.broadcast." + result, request);
    }
}
