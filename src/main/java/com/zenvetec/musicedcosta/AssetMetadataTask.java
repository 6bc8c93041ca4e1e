/*
 * Reads the tags of one bundled asset in the background. The descriptor's offset and length point
 * the retriever at the asset's bytes inside the package, and the base class's readTags turns them
 * into a LoadResult. A failure gives an empty result instead. Each constructor fills one of the
 * base's two receivers and passes null for the other.
 */
package com.zenvetec.musicedcosta;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset from its AssetFileDescriptor, which it closes. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataTask.Listener listener) {
        super(listener, null);
    }

    public AssetMetadataTask(InfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read and closed; any others passed in are ignored.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return LoadResult.empty();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
