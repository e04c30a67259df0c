/*
 * Turns the answer of one track-info lookup into the owner's info dialog. onTrackInfo dismisses
 * dialog 3 and clears the owner's running task. It copies the item's title and description and the
 * lookup's artist, album and year into the owner's trackInfo fields, resets the scroll offset,
 * marks the dialog as showing and finally shows dialog 2. The owner and item are fixed at
 * construction, so each lookup needs its own instance.
 */
package com.cyrevik.souratealbaqarah;

final class Audio30914TrackInfoCallback implements TrackInfoCallback {
    final Audio30914 owner;
    final AudioItem item;
    
    Audio30914TrackInfoCallback(final Audio30914 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }
    
    /**
     * Title and description always come from the item. A null trackInfo blanks artist, album and
     * year instead of keeping the previous track's values.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();

        this.owner.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // All fields are set before this call so the notification shows the new track's values.
        this.owner.resetTrackInfoScroll();

        this.owner.showingTrackInfo = true;

        this.owner.clearPendingTrackInfoItem();
        // Dialog 3 is removed above before dialog 2 is shown.
        this.owner.showDialog(2);
    }
}
