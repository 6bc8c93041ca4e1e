/*
 * Fills the Audio605986 screen's track-info fields when the tag lookup answers, then opens dialog
 * 2; the title and description come from the playlist item, and the artist, album and year come
 * from the tags.
 */
package com.zenvetec.musicedcosta;

/**
 * Shows the track info once it has been retrieved.
 */
final class Audio605986TrackInfoCallback implements InfoCallback {
    final Audio605986 audio;
    final AudioItem item;

    Audio605986TrackInfoCallback(final Audio605986 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.stopBlink();
        this.audio.trackInfoTitle = item.title;
        // Null means the file has no tags, so the three fields are blanked and an earlier track's
        // values do not remain.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.populateTrackInfo();
        this.audio.showingTrackInfo = true;
        // This runs after the fields are set, whereas Audio605986TitleOnlyInfo runs it before
        // them.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
