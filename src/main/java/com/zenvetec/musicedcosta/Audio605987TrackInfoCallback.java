/*
 * When the tag lookup answers on the Audio605987 screen, it closes the getting-track-info dialog,
 * stops the title blink, fills the track-info fields and opens the track-info dialog.
 */
package com.zenvetec.musicedcosta;

final class Audio605987TrackInfoCallback implements InfoCallback {
   final Audio605987 audio;
   final AudioItem item;


   Audio605987TrackInfoCallback(Audio605987 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(Audio605987.DIALOG_GETTING_TRACK_INFO);
      this.audio.stopTitleBlink();
      this.audio.trackInfoTitle = this.item.title;
      // Null means the file has no tags, so artist, album and year are blanked and values from an
      // earlier track do not remain.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.populateTrackInfo();
      this.audio.showingTrackInfo = true;
      this.audio.prepareTrackInfoDialog();
      this.audio.showDialog(Audio605987.DIALOG_TRACK_INFO);
   }
}
