package com.cyrevik.souratealbaqarah;

import android.app.Activity;

/** Hands the live stream's status-page result of an Audio30913 or Audio30921 track-info lookup to its screen. */
final class TrackLoadListener implements HtmlFetchTask.AudioLoadListener {
    final Activity owner;
    final AudioItem item;


    TrackLoadListener(final Activity owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onLoaded(final TrackInfo2 trackInfo) {
        if (owner instanceof Audio30913) {
            ((Audio30913) owner).showTrackInfo(item, trackInfo);
        } else {
            ((Audio30921) owner).showTrackInfo(item, trackInfo);
        }
    }


    @Override
    public final void onLoadError(final String url, final int errorCode) {
        // remember the URL that failed for these error codes
        switch (errorCode) {
            // Only codes -3 and -1 record the failing URL on the owner; all other error codes are
            // ignored.
            case -3:
            case -1:
                if (owner instanceof Audio30913) {
                    ((Audio30913) owner).lastBadHtml = url;
                } else {
                    ((Audio30921) owner).lastBadHtml = url;
                }
                break;
            default:
                break;
        }
    }
}
