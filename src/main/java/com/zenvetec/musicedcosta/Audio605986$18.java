package com.zenvetec.musicedcosta;

/**
 * Shows the track info without any retrieved details.
 */
final class Audio605986$18 implements Runnable {
    final Audio605986 this$0;
    final AudioItem val$track;

    Audio605986$18(final Audio605986 this$0, final AudioItem val$track) {
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void run() {
        // Same result as Audio605986$17 with null track info, except that the finished lookup is
        // cleared before the fields are filled.
        this.this$0.removeDialog(3);
        this.this$0.stopBlink();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$track.description;
        this.this$0.populateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
