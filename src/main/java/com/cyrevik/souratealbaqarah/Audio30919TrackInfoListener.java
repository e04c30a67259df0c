/*
 * Adapts HtmlFetchTask's load callbacks for one AudioItem: a loaded TrackInfo2 goes on to the
 * activity's showTrackInfo, and a failed load may leave its URL in the activity's lastBadHtml.
 */
package com.cyrevik.souratealbaqarah;

final class Audio30919TrackInfoListener implements HtmlFetchTask.AudioLoadListener {
    final Audio30919 activity;
    /**
     * Fixed at construction, so a late result is still paired with the item it was requested for.
     */
    final AudioItem item;

    Audio30919TrackInfoListener(Audio30919 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Only status codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onLoadError(String url, int code) {
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = url;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        // Hands the loaded result to the activity together with the item that was requested.
        this.activity.showTrackInfo(this.item, trackInfo);
    }
}
