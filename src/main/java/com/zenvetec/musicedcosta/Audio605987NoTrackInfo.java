/*
 * Runs when a track-info lookup fails. It closes the getting-info dialog and shows a long toast
 * saying the info could not be retrieved.
 */
package com.zenvetec.musicedcosta;

import android.widget.Toast;

final class Audio605987NoTrackInfo implements Runnable {
   final Audio605987 audio;


   Audio605987NoTrackInfo(Audio605987 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio605987.DIALOG_GETTING_TRACK_INFO);
      // The track fields are left unchanged.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
