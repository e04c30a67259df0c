/*
 * Uses the Audio30918 activity both as the owner of dialog 3 and as the toast's Context. No track
 * info field is changed, so an earlier result's values remain.
 */
package com.cyrevik.souratealbaqarah;

import android.widget.Toast;

// Runnable that removes the progress dialog and shows a toast
// saying the track info could not be retrieved.
final class Audio30918TrackInfoErrorRunnable implements Runnable
{
	Audio30918TrackInfoErrorRunnable(final Audio30918 activity)
	{
		outer = activity;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so this has to run on the UI thread.
		android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio30918 outer;
}
