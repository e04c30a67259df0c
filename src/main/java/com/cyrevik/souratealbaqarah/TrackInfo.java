/*
 * An immutable carrier of three tag strings, passed from a lookup task to the screen that shows
 * them.
 */
package com.cyrevik.souratealbaqarah;

/** A track's tags, as AssetInfoTask and RemoteTrackInfoLoader read them; a tag the track lacks is null. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
