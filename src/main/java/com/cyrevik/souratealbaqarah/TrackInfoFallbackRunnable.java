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
        // Shows the item's own title and description with all other track fields empty, the same
        // as a null result in TrackInfoReceiver.
        final Audio30921 o = this.owner;
        final AudioItem i = this.item;
        o.removeDialog(3);
        o.clearTrackInfoTask();
        o.clearPendingTrackInfoItem();
        o.trackInfoTitle = i.title;
        o.trackInfoArtist = "";
        o.trackInfoAlbum = "";
        o.trackInfoYear = "";
        o.trackInfoShoutcast = "";
        o.trackInfoDescription = i.description;
        o.resetTrackInfoScroll();
        o.showingTrackInfo = true;
        // All data are already filled, now trigger visibility
        o.showDialog(2);
    }
}
