/*
 * Applies a finished lookup to the Audio30918 activity for the item given at construction. Title
 * and description always come from the item, so only artist, album and year depend on the result,
 * and trackShoutcast is blanked in both cases. showingTrackInfo is set and the pending item
 * cleared before showDialog(2) runs.
 */
package com.cyrevik.souratealbaqarah;

// Callback that fills the track info dialog fields from the received
// track info (or clears them when none was found) and shows the dialog.
final class Audio30918TrackInfoCallback implements TrackInfoCallback
{
	Audio30918TrackInfoCallback(final Audio30918 activity, final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackTitle = item.title;
		if (null != trackInfo)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearPendingTrackInfoItem();
		outer.showDialog(2);
	}
	
	private final Audio30918 outer;
	private final AudioItem item;
}
