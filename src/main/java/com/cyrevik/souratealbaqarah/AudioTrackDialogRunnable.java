/*
 * Shows track info built only from the item itself: dialog 3 is removed, the track-info task and
 * pending item are cleared, artist, album, year and shoutcast are blanked, and dialog 2 is shown.
 */
package com.cyrevik.souratealbaqarah;

final class AudioTrackDialogRunnable implements Runnable {
  final Audio30917 owner;
  final AudioItem item;

  AudioTrackDialogRunnable(Audio30917 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);

    Audio30917.clearTrackInfoTask(owner);
    owner.clearPendingTrackInfoItem();

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.resetTrackInfoScroll();

    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
