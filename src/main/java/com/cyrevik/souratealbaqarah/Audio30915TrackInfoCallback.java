/*
 * Copies a finished track info lookup for one AudioItem into the Audio30915 activity's track info
 * fields and opens dialog 2. Artist, album and year come from the result. Title and description
 * always come from the item, so the dialog has text even when nothing was found. The lookup task
 * and pending item are cleared on the way.
 */
package com.cyrevik.souratealbaqarah;

final class Audio30915TrackInfoCallback implements TrackInfoCallback {
	final Audio30915 audio;
	final AudioItem item;

	Audio30915TrackInfoCallback(Audio30915 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed first, and the fields below are filled before showDialog(2).
		audio.removeDialog(3);

		Audio30915.clearTrackInfoTask(audio);

		audio.trackInfoTitle = item.title;
		// With no trackInfo, artist, album and year become empty strings, so they are never null
		// here.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio30915.resetTrackInfoScroll(audio);

		audio.showingTrackInfo = true;

		Audio30915.clearPendingTrackInfoItem(audio);
		audio.showDialog(2);
	}
}
