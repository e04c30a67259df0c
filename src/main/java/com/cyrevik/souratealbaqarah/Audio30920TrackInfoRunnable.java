/*
 * Shows track info for an item from its title and description alone, blanking artist, album, year
 * and shoutcast, after removing dialog 3 and clearing the pending task and item.
 */
package com.cyrevik.souratealbaqarah;

final class Audio30920TrackInfoRunnable implements Runnable {
    final Audio30920 owner;
    final AudioItem item;

    Audio30920TrackInfoRunnable(Audio30920 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio30920.clearTrackInfoTask(owner);
        // Gives the same fields as Audio30920TrackInfoCallback with a null TrackInfo, but clears
        // the pending item before setting them.
        Audio30920.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio30920.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
