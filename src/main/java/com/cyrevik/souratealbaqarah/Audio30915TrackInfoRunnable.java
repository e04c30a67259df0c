/*
 * Opens the Audio30915 track info dialog for one item when no lookup result exists. The task and
 * pending item are cleared, only the item's title and description are kept, and showingTrackInfo
 * is set before dialog 2 opens.
 */
package com.cyrevik.souratealbaqarah;

final class Audio30915TrackInfoRunnable implements Runnable {
	final Audio30915 audio;
	final AudioItem item;

	Audio30915TrackInfoRunnable(Audio30915 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the ready callback but with no track info: artist, album and year are always
		// empty.
		audio.removeDialog(3);
		Audio30915.clearTrackInfoTask(audio);
		Audio30915.clearPendingTrackInfoItem(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio30915.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
