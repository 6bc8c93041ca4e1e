package com.zenvetec.musicedcosta;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio605986$19 implements Runnable {
    final Audio605986 this$0;

    Audio605986$19(final Audio605986 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Only removes dialog 3 and shows the toast. The trackInfo fields and showingTrackInfo
        // stay as they were.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
