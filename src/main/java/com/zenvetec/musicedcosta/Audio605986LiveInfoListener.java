/*
 * Passes a LiveMetadataTask outcome for one AudioItem to its Audio605986 screen: a result is shown
 * as track info, and HTML from errors with code -3 or -1 is kept in lastBadHtml.
 */
package com.zenvetec.musicedcosta;

/**
 * Receives the live metadata result for a track.
 */
final class Audio605986LiveInfoListener implements LiveMetadataTask.ResultListener {
    final Audio605986 audio;
    final AudioItem item;

    Audio605986LiveInfoListener(final Audio605986 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final LoadResult result) {
        this.audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html, int code) {
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                break;
            // Any other error code leaves the screen unchanged.
            default:
                // Do nothing
                break;
        }
    }
}
