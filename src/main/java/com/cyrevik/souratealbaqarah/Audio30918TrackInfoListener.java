/*
 * Pairs one AudioItem, fixed at construction, with whatever TrackInfo2 an HtmlFetchTask delivers,
 * so the Audio30918 activity never has to remember which item a fetch was for. A failure changes
 * nothing except, for two codes, lastBadHtml.
 */
package com.cyrevik.souratealbaqarah;

// Listener that hands loaded track info on to the activity and remembers
// the URL of a file whose load ended with one of the handled status codes.
final class Audio30918TrackInfoListener implements HtmlFetchTask.AudioLoadListener
{
	Audio30918TrackInfoListener(final Audio30918 activity, final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void onLoaded(TrackInfo2 trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onLoadError(final String fileUrl, int statusCode)
	{
		switch (statusCode)
		{
		// Only status codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
		case -3:
		case -1:
			outer.lastBadHtml = fileUrl;
			break;
		default:
			break;
		}
	}
	
	private final Audio30918 outer;
	private final AudioItem item;
}
