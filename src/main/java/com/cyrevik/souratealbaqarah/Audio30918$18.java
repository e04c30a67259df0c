package com.cyrevik.souratealbaqarah;

// Runnable that shows the track info dialog with only the item's
// title and description, clearing the other fields.
final class TrackInfoCallback$1 implements Runnable
{
	TrackInfoCallback$1(final Audio30918 audio1, final AudioItem item1)
	{
		outer = audio1;
		item = item1;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.updateTrackInfo();
		// Unlike the callback, setButtonStates runs here before showingTrackInfo is set to true,
		// so it sees the earlier value.
		outer.setButtonStates();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.setUpLoopControlTextViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	private final Audio30918 outer;
	private final AudioItem item;
}
