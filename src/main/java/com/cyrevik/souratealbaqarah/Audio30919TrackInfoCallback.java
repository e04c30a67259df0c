/*
 * Receives a TrackInfo result for one AudioItem and copies it into the activity's track-info
 * fields, then opens dialog 2. Title and description always come from the item itself. Artist,
 * album and year come from the result, or are blanked when the result is null.
 */
package com.cyrevik.souratealbaqarah;

final class Audio30919TrackInfoCallback implements TrackInfoCallback {
    final Audio30919 activity;
    final AudioItem item;

    Audio30919TrackInfoCallback(Audio30919 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before filling in the fields that dialog 2 shows.
        this.activity.removeDialog(3);
        Audio30919.clearTrackInfoTask(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null result still opens dialog 2, with these three fields set to empty strings rather
        // than left over from an earlier track.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio30919.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoShown = true;
        Audio30919.clearPendingTrackInfoItem(this.activity);
        // Opened only after every field is set.
        this.activity.showDialog(2);
    }
}
