package com.cyrevik.souratealbaqarah;

final class
        TrackLoadListener implements HtmlFetchTask.AudioLoadListener
{
    final Audio30921 owner;
    final AudioItem item;

    TrackLoadListener(final Audio30921 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 trackInfo) {
        this.owner.updateTrackInfoFromTrackInfo2(this.item, trackInfo);
    }

    @Override
    public final void onLoadError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml. Every other code is
        // ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
