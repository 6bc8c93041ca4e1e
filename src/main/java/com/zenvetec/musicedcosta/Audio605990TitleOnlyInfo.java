/*
 * Runnable that shows the track info dialog with only the item's title and description, after
 * closing the progress dialog and stopping the blinking.
 */
package com.zenvetec.musicedcosta;

final class Audio605990TitleOnlyInfo implements Runnable
{
	final Audio605990 audio;
	final AudioItem item;

	Audio605990TitleOnlyInfo(Audio605990 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio605990.GETTING_TRACK_INFO_DIALOG);
		audio.stopBlinking();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = this.item.title;
		// The other fields are emptied so none is left over from a previous track.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.populateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio605990.SHOWING_TRACK_INFO_DIALOG);
	}
}
