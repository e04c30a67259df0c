package com.cyrevik.souratealbaqarah;

/**
 * Forwards HtmlFetchTask results for one item to its owning Audio30920.
 */
final class Audio30920TrackInfoListener implements HtmlFetchTask.AudioLoadListener {
    final Audio30920 owner;
    final AudioItem item;

    Audio30920TrackInfoListener(Audio30920 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        // Only failure codes -1 and -3 keep the failing URL on the owner. Every other code is
        // ignored.
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
