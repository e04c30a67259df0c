package com.cyrevik.souratealbaqarah;

final class TrackLoadListener implements TrackMetadataLoader.PlaylistLoadListener {
    final Audio30913 owner;
    final AudioItem item;


    TrackLoadListener(Audio30913 t, AudioItem i) {
        owner = t;
        item = i;
    }


    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        owner.trackFoundMetadata(item, trackMetadata);
    }


    @Override
    public final void onLoadError(String url, int errorCode) {
        // remember the URL that failed for these error codes
        switch (errorCode) {
            // Only codes -3 and -1 record the failing URL on the owner; all other error codes are
            // ignored.
            case -3:
            case -1:
                owner.lastBad7Html = url;
                break;
        }
    }
}
