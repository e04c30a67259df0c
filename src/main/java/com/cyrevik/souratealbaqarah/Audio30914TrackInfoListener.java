/*
 * Connects one HtmlFetchTask to its owner for a fixed item. A successful load is forwarded
 * unchecked to showTrackInfo. A failure shows nothing and at most records the URL in lastBadHtml,
 * so no dialog changes from this class on that path.
 */
package com.cyrevik.souratealbaqarah;

/**
 * Passes loaded track info to the owner along with the item it was requested for.
 */
final class Audio30914TrackInfoListener implements HtmlFetchTask.AudioLoadListener {
    final Audio30914 owner;
    final AudioItem item;
    
    Audio30914TrackInfoListener(final Audio30914 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackInfo2 trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onLoadError(final String url, final int errorCode) {
        // Only codes -1 and -3 keep the url on the owner; other error codes are ignored.
        switch (errorCode) {
            case -1:
            case -3: {
            	this.owner.lastBadHtml = url;
            }
        }
    }
}
