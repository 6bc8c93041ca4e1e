/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying the track info
 * is unavailable.
 */
package com.zenvetec.musicedcosta;

import android.widget.Toast;

final class Audio605990NoTrackInfo implements Runnable
{
	final Audio605990 audio;

	Audio605990NoTrackInfo(Audio605990 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio605990.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
