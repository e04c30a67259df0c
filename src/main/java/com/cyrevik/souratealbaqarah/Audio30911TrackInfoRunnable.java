/*
 * Runnable that closes one item's track-info lookup and opens dialog 2 with no fetched data.
 */
package com.cyrevik.souratealbaqarah;

/**
 * Shows only the item's own title and description, with every other track field blank.
 */
final class Audio30911TrackInfoRunnable
  implements Runnable
{
  final Audio30911 owner;
  final AudioItem item;

  Audio30911TrackInfoRunnable(Audio30911 audio30911, AudioItem item) {
    this.owner = audio30911;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3 before dialog 2 opens.
    owner.removeDialog(3);
    Audio30911.clearTrackInfoTask(owner);
    // Both lookup records are cleared before any field is written. The tag callback clears the
    // pending item only after it sets the flag.
    Audio30911.clearPendingTrackInfoItem(owner);
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    // The scroll offset is reset before the flag is set, so the dialog starts at its top.
    Audio30911.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
