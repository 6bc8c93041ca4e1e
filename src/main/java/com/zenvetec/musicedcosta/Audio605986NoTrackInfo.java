package com.zenvetec.musicedcosta;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio605986NoTrackInfo implements Runnable {
    final Audio605986 audio;

    Audio605986NoTrackInfo(final Audio605986 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only removes dialog 3 and shows the toast. The trackInfo fields and showingTrackInfo
        // stay as they were.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
