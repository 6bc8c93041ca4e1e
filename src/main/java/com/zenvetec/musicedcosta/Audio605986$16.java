package com.zenvetec.musicedcosta;

/**
 * Receives the live metadata result for a track.
 */
final class Audio605986$16 implements LiveMetadataTask.ResultListener {
    final Audio605986 this$0;
    final AudioItem val$track;

    Audio605986$16(final Audio605986 this$0, final AudioItem val$track) {
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void onResult(final LoadResult result) {
        // Passes on the track captured when this listener was created, not the track playing now.
        this.this$0.showTrackInfo(val$track, result);
    }

    @Override
    public final void onError(final String str, int n) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Any other code leaves
        // it as it was.
        switch (n) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = str;
                break;
            default:
                // Do nothing
                break;
        }
    }
}
