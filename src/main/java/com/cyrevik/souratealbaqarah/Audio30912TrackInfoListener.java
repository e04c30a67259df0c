package com.cyrevik.souratealbaqarah;

/**
 * Listener for one track-info load. It keeps failure text on the owner and passes loaded info to
 * showTrackInfo.
 */
final class Audio30912TrackInfoListener
  implements HtmlFetchTask.AudioLoadListener
{
  final Audio30912 owner;
  final AudioItem item;

  Audio30912TrackInfoListener(Audio30912 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoadError(String html, int status)
  {
    // Only statuses -1 and -3 keep the returned text
    switch (status)
    {
    case -2: 
    case 0: 
    case 1: 
    case 2: 
    default: 
      return;
    case -1: 
    case -3: 
      owner.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onLoaded(TrackInfo2 trackInfo2)
  {
    owner.showTrackInfo(item, trackInfo2);
  }
}
