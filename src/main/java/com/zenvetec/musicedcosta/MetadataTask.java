package com.zenvetec.musicedcosta;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the track-info lookups (LiveMetadataTask, AssetMetadataTask,
 * UrlMetadataTask). A screen keeps the running one in a single field and cancels it; a cancelled
 * task calls no listener.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, LoadResult> {

    /** Receives the result once, on the main thread; LoadResult.empty() when nothing was found. */
    public interface Listener {
        void onMetadataLoaded(LoadResult result);
    }

    private final Listener listener;
    private final InfoCallback infoCallback;
    /** The tags a tag task read in the background, for the InfoCallback. */
    private TrackInfo trackInfo;

    MetadataTask(Listener listener, InfoCallback infoCallback) {
        this.listener = listener;
        this.infoCallback = infoCallback;
    }

    /**
     * Reads the tags of the retriever's data source. Gives a LoadResult with the title tag as its
     * song title, or LoadResult.empty() without one; artist, album and year go to the
     * InfoCallback.
     */
    LoadResult readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist != null || album != null || year != null) {
            trackInfo = new TrackInfo();
            trackInfo.artist = artist != null ? artist : "";
            trackInfo.album = album != null ? album : "";
            trackInfo.year = year != null ? year : "";
        }
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title != null && title.length() > 0 ? new LoadResult(title) : LoadResult.empty();
    }

    /** Releases the retriever, whatever happens. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (listener != null) {
            listener.onMetadataLoaded(result != null ? result : LoadResult.empty());
        }
        if (infoCallback != null) {
            infoCallback.onTrackInfo(trackInfo);
        }
    }
}
