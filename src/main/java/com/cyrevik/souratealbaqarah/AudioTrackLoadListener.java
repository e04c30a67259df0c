/*
 * Relays one item's HTML fetch result to the owner: success shows the item with the loaded info,
 * and some failures record the URL in lastBadHtml.
 */
package com.cyrevik.souratealbaqarah;

final class AudioTrackLoadListener implements HtmlFetchTask.AudioLoadListener {
  final Audio30917 owner;
  final AudioItem item;

  AudioTrackLoadListener(Audio30917 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onLoadError(String url, int result) {
    // Only result codes -3 and -1 keep the failing URL
    if (result == -3 || result == -1) {
      owner.lastBadHtml = url;
    }
  }
}
