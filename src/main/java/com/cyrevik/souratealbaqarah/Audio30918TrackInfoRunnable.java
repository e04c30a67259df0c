/*
 * Reaches the same end state as a null result in Audio30918TrackInfoCallback: the task and pending
 * item are cleared, showingTrackInfo is set and dialog 2 is open. No artist, album, year or
 * listener text is carried over from an earlier item.
 */
package com.cyrevik.souratealbaqarah;

// Runnable that shows the track info dialog with only the item's
// title and description, clearing the other fields.
final class Audio30918TrackInfoRunnable implements Runnable
{
	Audio30918TrackInfoRunnable(final Audio30918 activity, final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		// Unlike the callback, clearPendingTrackInfoItem runs here before the fields are filled.
		outer.clearPendingTrackInfoItem();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	private final Audio30918 outer;
	private final AudioItem item;
}
