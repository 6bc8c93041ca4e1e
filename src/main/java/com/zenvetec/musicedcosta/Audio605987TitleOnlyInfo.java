/*
 * Opens the track-info dialog with only the item's own title and description, after closing the
 * getting-info dialog and stopping the title blink. Every looked-up field is blanked.
 * prepareTrackInfoDialog runs before the fields are filled, not after as on the callback path.
 */
package com.zenvetec.musicedcosta;

final class Audio605987TitleOnlyInfo implements Runnable {
   final Audio605987 audio;
   final AudioItem item;


   Audio605987TitleOnlyInfo(Audio605987 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio605987.DIALOG_GETTING_TRACK_INFO);
      this.audio.stopTitleBlink();
      this.audio.prepareTrackInfoDialog();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.populateTrackInfo();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio605987.DIALOG_TRACK_INFO);
   }
}
