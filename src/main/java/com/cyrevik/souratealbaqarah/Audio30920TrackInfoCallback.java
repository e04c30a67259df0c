/*
 * Fills the owner's track-info fields for one item from a fetched TrackInfo, clears the pending
 * task, item and scroll state, then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.cyrevik.souratealbaqarah;

final class Audio30920TrackInfoCallback implements TrackInfoCallback {
    final Audio30920 owner;
    final AudioItem item;

    Audio30920TrackInfoCallback(Audio30920 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio30920.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year; title and description always come from the
        // item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio30920.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio30920.clearPendingTrackInfoItem(owner);
        owner.showDialog(2);
    }
}
