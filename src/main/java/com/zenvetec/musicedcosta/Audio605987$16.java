package com.zenvetec.musicedcosta;

final class Audio605987$16 implements LiveMetadataTask.ResultListener {
   final Audio605987 this$0;
   final AudioItem val$a;


   Audio605987$16(Audio605987 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      this.this$0.showTrackInfoDialogLater(this.val$a, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 store the HTML in lastBadHtml. Every other code leaves the previous
      // value.
      switch(code) {
      case -3:
      case -1:
         this.this$0.lastBadHtml = html;
      default:
      }
   }
}
