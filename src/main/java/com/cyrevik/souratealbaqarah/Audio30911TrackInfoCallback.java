/*
 * Turns the tags read for one item into the owner's track-info fields, then opens dialog 2 on the
 * owner.
 */
package com.cyrevik.souratealbaqarah;

final class Audio30911TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio30911 owner;
  final AudioItem item;

  Audio30911TrackInfoCallback(Audio30911 audio30911, AudioItem item) {
    this.owner = audio30911;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 first. A null trackInfo leaves artist, album and year empty, so values from
    // an earlier track never show.
    owner.removeDialog(3);
    Audio30911.clearTrackInfoTask(owner);
    // Title and description always come from the item itself. Only artist, album and year come
    // from the tags.
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The status text is blanked on every path, whether tags were read or not.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    // Labels are filled before the flag is set and dialog 2 is shown.
    Audio30911.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    Audio30911.clearPendingTrackInfoItem(owner);
    owner.showDialog(2);
  }
}
