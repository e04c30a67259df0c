/*
 * Opens dialog 2 for an AudioItem using only the item's own title and description, and blanks
 * artist, album, year and the shoutcast field.
 */
package com.cyrevik.souratealbaqarah;

final class Audio30919TrackInfoRunnable implements Runnable {
    final Audio30919 activity;
    final AudioItem item;

    Audio30919TrackInfoRunnable(Audio30919 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio30919.clearTrackInfoTask(this.activity);
        // The task and pending item are cleared before any field is set; the TrackInfo callback
        // clears the pending item only after setting them.
        Audio30919.clearPendingTrackInfoItem(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio30919.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
