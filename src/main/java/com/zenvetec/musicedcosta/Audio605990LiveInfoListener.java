/*
 * Forwards a live metadata result to the screen's track info display, and on an error stores the
 * returned page only for the two listed codes.
 */
package com.zenvetec.musicedcosta;

final class Audio605990LiveInfoListener implements LiveMetadataTask.ResultListener
{
	final Audio605990 audio;
	final AudioItem item;

	Audio605990LiveInfoListener(Audio605990 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int resultCode)
	{
		// keep the page content only for result codes -3 and -1
		switch (resultCode)
		{
		case -3:
		case -1:
			// The stored page stays on the screen object for later use.
			this.audio.lastBadHtml = html;
			break;
		default:
			break;
		}

	}
}
