/*
 * Runnable that closes one item's track-info lookup and opens dialog 2 with no fetched data.
 */
package com.cyrevik.souratealbaqarah;

/**
 * Shows only the item's own title and description, with every other track field blank.
 */
final class Audio30912TrackInfoRunnable
  implements Runnable
{
  final Audio30912 owner;
  final AudioItem item;

  Audio30912TrackInfoRunnable(Audio30912 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3 before dialog 2 opens.
    owner.removeDialog(3);
    Audio30912.clearTrackInfoTask(owner);
    // Both lookup records are cleared before any field is written. The tag callback clears the
    // pending item only after it sets the flag.
    Audio30912.clearPendingTrackInfoItem(owner);
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    // The scroll offset is reset before the flag is set, so the dialog starts at its top.
    Audio30912.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
