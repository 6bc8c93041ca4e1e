package com.zenvetec.musicedcosta;

/**
 * Shows the track info without any retrieved details.
 */
final class Audio605986TitleOnlyInfo implements Runnable {
    final Audio605986 audio;
    final AudioItem item;

    Audio605986TitleOnlyInfo(final Audio605986 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as Audio605986TrackInfoCallback with null track info, except that the
        // finished lookup is cleared before the fields are filled.
        this.audio.removeDialog(3);
        this.audio.stopBlink();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.populateTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
