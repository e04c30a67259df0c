package com.cyrevik.souratealbaqarah;

final class TrackInfoReadyListener implements TrackInfoCallback {
	final Audio30916 audio;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio30916 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo still opens dialog 2, with artist, album and year blank. Dialog 3 is
		// removed first, and the fields are set before resetTrackInfoScroll runs.
		audio.removeDialog(3);
		
		audio.clearTrackInfoTask();
		
		audio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		
		audio.resetTrackInfoScroll();

		audio.showingTrackInfo = true;
		
		audio.clearPendingTrackInfoItem();
		
		audio.showDialog(2);
	}
}
