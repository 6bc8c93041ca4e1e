package com.zenvetec.musicedcosta;

/**
 * Told about every change of an entry in an AudioCacheMap.
 */
public interface StatusListener {
    /**
     * @param key    Source URI, or cache key, of the entry
     * @param status The entry's state after the change
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
