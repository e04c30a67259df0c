package com.cyrevik.souratealbaqarah;

/**
 * Shows only the item's own title and description, with every other track field blank.
 */
final class Audio30911$18
  implements Runnable
{
  final Audio30911 owner;
  final AudioItem item;

  Audio30911$18(Audio30911 audio30911, AudioItem item) {
    this.owner = audio30911;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3 before dialog 2 opens.
    owner.removeDialog(3);
    Audio30911.clearTrackInfo(owner);
    Audio30911.prepareTrackInfoDialog(owner);
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    Audio30911.updateTrackInfoLabels(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
