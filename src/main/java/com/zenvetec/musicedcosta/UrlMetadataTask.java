/*
 * Opens the first URL passed to the background step with an empty header map and hands the
 * retriever to readTags. The finally block passes the retriever to release on every path. A
 * RuntimeException from opening or reading becomes LoadResult.empty(). Each constructor fills one
 * of MetadataTask's two slots, listener or callback, and leaves the other null.
 */
package com.zenvetec.musicedcosta;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(MetadataTask.Listener listener) {
        super(listener, null);
    }

    public UrlMetadataTask(InfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return LoadResult.empty();
        } finally {
            release(retriever);
        }
    }
}
