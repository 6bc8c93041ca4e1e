package com.zenvetec.musicedcosta;

/**
 * Marker for the audio cache, implemented by AudioCacheService. The screens only hold it; no
 * caller reads any member through it.
 */
public interface CacheInfo {
}
