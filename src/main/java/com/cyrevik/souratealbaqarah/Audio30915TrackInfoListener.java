/*
 * Receives the outcome of an HtmlFetchTask for one AudioItem. A loaded TrackInfo2 goes to the
 * activity's showTrackInfo, paired with the item given at construction. A failure may record the
 * fetched URL in lastBadHtml.
 */
package com.cyrevik.souratealbaqarah;

final class Audio30915TrackInfoListener  implements HtmlFetchTask.AudioLoadListener {
	final Audio30915 audio;
	final AudioItem item;

	Audio30915TrackInfoListener(Audio30915 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2)
	{
		this.audio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onLoadError(final String url, final int errorCode) {
		switch (errorCode)
		{
		// Only codes -3 and -1 keep url in lastBadHtml. All other failures are dropped silently.
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
