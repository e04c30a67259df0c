/*
 * An immutable snapshot of a stream server's status counts and current song title, with one shared
 * instance meaning "no status". Screens check for that instance with ==, so code must return
 * empty() instead of building a new all-zero object, which would not count as empty.
 */
package com.cyrevik.souratealbaqarah;

/** A live stream's status, from its server's status page (/7.html). */
final class TrackInfo2 {
    /**
     * Built once when the class loads; all counts are 0 and online is 0, so the shared empty
     * status also reads as offline.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The stream status: non-zero when the stream is online. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /** The values in the order of the status page's line. */
    TrackInfo2(final int currentListeners, final int online, final int peakListeners, final int maxListeners,
               final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Callers must pass a non-null title to keep the getter's never-null promise; the
        // constructor does not check it.
        this.songTitle = songTitle;
    }

    /** No status: the one instance that screens compare by identity. */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now playing; never null, "" when the page gave none. */
    String getSongTitle() {
        return songTitle;
    }
}
