package com.zenvetec.musicedcosta;

final class Audio605987$17 implements InfoCallback {
   final Audio605987 this$0;
   final AudioItem val$a;


   Audio605987$17(Audio605987 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown with the new fields.
      this.this$0.removeDialog(3);
      this.this$0.stopTitleBlink();
      this.this$0.trackInfoTitle = this.val$a.title;
      // A null result blanks artist, album and year so that values from an earlier item are not
      // shown.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.populateTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
