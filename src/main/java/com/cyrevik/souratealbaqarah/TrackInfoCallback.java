package com.cyrevik.souratealbaqarah;

/** Receives the tags that AssetInfoTask or RemoteTrackInfoLoader read, on the main thread. */
interface TrackInfoCallback {
    /** @param info the track's artist, album and year; null when it has none or can't be read */
    void onTrackInfo(TrackInfo info);
}
