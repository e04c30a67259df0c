package com.cyrevik.souratealbaqarah;

final class ShowTrackInfoTask implements Runnable {
	final Audio30916 audio;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio30916 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fills only the title and description from the item and blanks the other fields before
	 * resetTrackInfoScroll and dialog 2.
	 */
	public final void run() {
		audio.removeDialog(3);
		
		audio.clearTrackInfoTask();
		audio.clearPendingTrackInfoItem();

		audio.trackInfoTitle = item.title;
		
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;

		audio.resetTrackInfoScroll();

		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
