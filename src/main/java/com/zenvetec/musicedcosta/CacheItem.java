package com.zenvetec.musicedcosta;

/**
 * One entry of the audio cache, keyed by the source URI of the track.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True once the file has been downloaded and is kept.
     */
    public boolean saved;
    /**
     * Full path of the downloaded file, "" if none.
     */
    public String fileName = "";
    /**
     * Stored playback position in ms.
     */
    public int progress;

    /**
     * @return A placeholder entry: state NONE, not saved, no file
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.state = state;
        item.saved = saved;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
