package com.zenvetec.musicedcosta;

/** Receives the tags that an AssetMetadataTask or UrlMetadataTask read. */
public interface InfoCallback {
    /** Called once on the main thread; {@code info} is null when the file has no tags. */
    void onTrackInfo(TrackInfo info);
}
