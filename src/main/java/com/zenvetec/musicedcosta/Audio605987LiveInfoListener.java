/*
 * Forwards live metadata task results to Audio605987: a result schedules the track info dialog for
 * the stored item.
 */
package com.zenvetec.musicedcosta;

final class Audio605987LiveInfoListener implements LiveMetadataTask.ResultListener {
   final Audio605987 audio;
   final AudioItem item;


   Audio605987LiveInfoListener(Audio605987 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      this.audio.showTrackInfoDialogLater(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Codes -3 and -1 keep the html in lastBadHtml; other codes are ignored.
      switch(code) {
      case -3:
      case -1:
         this.audio.lastBadHtml = html;
      default:
      }
   }
}
