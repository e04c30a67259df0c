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
        final Audio30921 o = this.owner;
        final AudioItem i = this.item;
        // Dialog 3 is removed and orientation unlocked before anything else, whether or not track
        // info arrived.
        o.removeDialog(3);
        o.clearTrackInfoTask();
        // With no track info, only the title and description come from the item. The other fields
        // are emptied.
        if (trackInfo != null) {
            o.trackInfoTitle = i.title;
            o.trackInfoArtist = trackInfo.artist;
            o.trackInfoAlbum = trackInfo.album;
            o.trackInfoYear = trackInfo.year;
        }
        else
        {
            // TODO: Show error or the fact of no track data found?
            o.trackInfoTitle =  i.title;
            o.trackInfoArtist = "";
            o.trackInfoAlbum = "";
            o.trackInfoYear =  "";
        }
        // This is always empty on this path.
        o.trackInfoShoutcast = "";
        o.trackInfoDescription = i.description;
        o.resetTrackInfoScroll();
        o.showingTrackInfo = true;
        o.clearPendingTrackInfoItem();
        // All data are already filled, now trigger visibility
        o.showDialog(2);
    }
}
