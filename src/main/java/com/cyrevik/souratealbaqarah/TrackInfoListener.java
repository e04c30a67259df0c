/*
 * Fills an Audio30913 screen's track-info fields when a track-info lookup reports back, then
 * closes dialog 3 and opens dialog 2 to show them.
 */
package com.cyrevik.souratealbaqarah;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio30913 owner;
    final AudioItem item;


    TrackInfoListener(Audio30913 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo data) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank and only
        // the item's title and description filled in.
        if (data != null) {
            owner.trackInfoArtist = data.artist;
            owner.trackInfoAlbum = data.album;
            owner.trackInfoYear = data.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfoItem();
        owner.showDialog(2);
    }
}
