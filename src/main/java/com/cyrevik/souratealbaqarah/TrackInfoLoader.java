package com.cyrevik.souratealbaqarah;

final class TrackInfoLoader implements HtmlFetchTask.AudioLoadListener {
	final Audio30916 audio;
	final AudioItem item;
	
	TrackInfoLoader(Audio30916 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	/**
	 * Only codes -3 and -1 store the failing URL in lastBadHtml. All other codes are ignored silently.
	 */
	@Override
	public final void onLoadError(String url, int errCode) {
		// keep the failing URL for these error codes
		switch (errCode) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		}
		
	}
}
