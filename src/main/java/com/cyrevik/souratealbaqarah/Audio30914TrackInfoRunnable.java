/*
 * Closes a track-info lookup that produced no metadata. When run, it dismisses dialog 3, clears
 * the owner's task and pending item, fills the owner's track fields from the item alone, resets
 * the scroll offset and opens dialog 2 with showingTrackInfo set. Owner and item are captured at
 * construction, so the runnable can be queued and run later without arguments.
 */
package com.cyrevik.souratealbaqarah;

final class Audio30914TrackInfoRunnable implements Runnable {
    final Audio30914 owner;
    final AudioItem item;
    
    Audio30914TrackInfoRunnable(final Audio30914 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }
    
    /**
     * Used when no track info is available. The fields are cleared so values from an earlier track
     * do not carry over.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.clearPendingTrackInfoItem();
        this.owner.trackInfoTitle = this.item.title;
		// Don't have any information when there is no track info
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // The fields are set first so the notification reflects the cleared values.
        this.owner.resetTrackInfoScroll();

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
