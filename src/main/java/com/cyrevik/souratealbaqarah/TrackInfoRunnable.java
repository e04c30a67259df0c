/*
 * Shows an Audio30913 screen's track-info dialog from the item alone, without any lookup result:
 * artist, album, year and Shoutcast fields are blanked, and dialog 3 is closed and the pending
 * task and item cleared before dialog 2 opens.
 */
package com.cyrevik.souratealbaqarah;

final class TrackInfoRunnable implements Runnable {
    final Audio30913 owner;
    final AudioItem item;


    TrackInfoRunnable(Audio30913 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrackInfoItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
