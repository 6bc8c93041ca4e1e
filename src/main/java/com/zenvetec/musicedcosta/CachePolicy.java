package com.zenvetec.musicedcosta;

import android.os.Environment;

/**
 * The app's fixed rules for the audio cache.
 */
public class CachePolicy {
    /**
     * @return True if the storage that holds downloads is mounted
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return True to keep downloaded files between runs; false clears every kept flag
     */
    public static boolean keepDownloads() {
        return true;
    }

    /**
     * @return True to download again the entries left QUEUED
     */
    public static boolean autoDownload() {
        return true;
    }
}
