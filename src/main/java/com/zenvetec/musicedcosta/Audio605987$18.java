package com.zenvetec.musicedcosta;

final class Audio605987$18 implements Runnable {
   final Audio605987 this$0;
   final AudioItem val$a;


   Audio605987$18(Audio605987 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.stopTitleBlink();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$a.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.populateTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
