/*
 * Callback that fills in the track info fields from a result and shows the track info dialog,
 * closing the progress dialog first.
 */
package com.zenvetec.musicedcosta;

final class Audio605990TrackInfoCallback implements InfoCallback
{
	final Audio605990 audio;
	final AudioItem item;

	Audio605990TrackInfoCallback(Audio605990 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(Audio605990.GETTING_TRACK_INFO_DIALOG);
		audio.stopBlinking();
		audio.trackInfoTitle = this.item.title;
		// A null result leaves the artist, album and year empty but still shows the dialog.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path, and the title and description come
		// from the item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.populateTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio605990.SHOWING_TRACK_INFO_DIALOG);
	}
}
