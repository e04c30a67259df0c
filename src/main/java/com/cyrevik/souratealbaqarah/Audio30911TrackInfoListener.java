/*
 * Links HtmlFetchTask to Audio30911 and carries the item the fetch was started for, so the result
 * can be shown with that item's own title and description.
 */
package com.cyrevik.souratealbaqarah;

/**
 * Listener for one track-info load. It keeps failure text on the owner and passes loaded info to
 * showTrackInfo.
 */
final class Audio30911TrackInfoListener
  implements HtmlFetchTask.AudioLoadListener
{
  final Audio30911 owner;
  final AudioItem item;

  Audio30911TrackInfoListener(Audio30911 audio30911, AudioItem item) {
    this.owner = audio30911;
    this.item = item;
  }
  
  @Override
  public final void onLoadError(String url, int errorCode)
  {
    // Only codes -1 and -3 keep the failing URL
    switch (errorCode)
    {
    case -2: 
    case 0: 
    case 1: 
    case 2: 
    default: 
      // Codes -2, 0, 1 and 2, and any code not listed, return without touching the owner.
      return;
    case -1: 
    case -3: 
      owner.lastBadHtml = url;
    }
  }
  
  @Override
  public final void onLoaded(TrackInfo2 trackInfo)
  {
    // The item stored at construction is passed along with the details, because the fetch result
    // alone does not name it.
    owner.showTrackInfo(item, trackInfo);
  }
}
