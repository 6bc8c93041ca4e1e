package com.zenvetec.musicedcosta;

/**
 * Shows the track info once it has been retrieved.
 */
final class Audio605986$17 implements InfoCallback {
    final Audio605986 this$0;
    final AudioItem val$track;

    Audio605986$17(final Audio605986 this$0, final AudioItem val$track) {
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.stopBlink();
        this.this$0.trackInfoTitle = val$track.title;
        // With no trackInfo, artist, album and year are blanked so values from an earlier call are
        // not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared here, whatever trackInfo holds.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$track.description;
        // The display fields are filled before showingTrackInfo is set and dialog 2 is shown.
        this.this$0.populateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
