package com.cyrevik.souratealbaqarah;

final class TrackInfoReceiver
        implements TrackInfoCallback
{
    final Audio30921 owner;
    final AudioItem item;

    TrackInfoReceiver(final Audio30921 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup task cleared before anything else, whether or not
        // track info arrived.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // With no track info, only the title and description come from the item. The other fields
        // are emptied.
        if (trackInfo != null) {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // TODO: Show error or the fact of no track data found?
            owner.trackInfoTitle =  item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear =  "";
        }
        // This is always empty on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfoItem();
        // All data are already filled, now trigger visibility
        owner.showDialog(2);
    }
}
