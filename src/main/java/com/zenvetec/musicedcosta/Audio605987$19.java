package com.zenvetec.musicedcosta;

import android.widget.Toast;

final class Audio605987$19 implements Runnable {
   final Audio605987 this$0;


   Audio605987$19(Audio605987 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // The duration 1 is Toast.LENGTH_LONG. The track fields are left unchanged.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
