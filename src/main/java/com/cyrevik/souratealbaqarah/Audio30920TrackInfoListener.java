package com.cyrevik.souratealbaqarah;

/**
 * Forwards HtmlFetchTask results for one item to its owning Audio30920.
 */
final class Audio30920TrackInfoListener implements HtmlFetchTask.AudioLoadListener {
    final Audio30920 owner;
    final AudioItem item;

    Audio30920TrackInfoListener(Audio30920 paramMainActivity, AudioItem paramAudioItem) {
        this.owner = paramMainActivity;
        this.item = paramAudioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 paramTrackInfo2) {
        this.owner.showTrackInfo(this.item, paramTrackInfo2);
    }

    @Override
    public final void onLoadError(String lastBadHtml, int paramInt) {
        // Only failure codes -1 and -3 keep the returned HTML on the owner. Every other code is
        // ignored.
        switch (paramInt) {
            case -1:
            case -3:
                owner.lastBadHtml = lastBadHtml;
                break;
            default:
                break;
        }
    }
}
