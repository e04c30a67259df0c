/*
 * Fills the owner's track-info fields from the item alone: title and description, with artist,
 * album, year and shoutcast blank. It first removes dialog 3 and clears the pending lookup task
 * and item, then shows dialog 2.
 */
package com.cyrevik.souratealbaqarah;

final class TrackInfoFallbackRunnable
        implements Runnable
{
    final Audio30921 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio30921 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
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
        // All data are already filled, now trigger visibility
        owner.showDialog(2);
    }
}
