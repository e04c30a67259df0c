/*
 * Takes a fetched TrackInfo, fills the owner's track-info fields from it and shows dialog 2; title
 * and description always come from the item, not from the lookup.
 */
package com.cyrevik.souratealbaqarah;

final class AudioTrackInfoCallback implements TrackInfoCallback {
  final Audio30917 owner;
  final AudioItem item;

  AudioTrackInfoCallback(Audio30917 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);

    Audio30917.clearTrackInfoTask(owner);

    owner.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.resetTrackInfoScroll();

    owner.showingTrackInfo = true;
    owner.clearPendingTrackInfoItem();
    owner.showDialog(2);
  }
}
