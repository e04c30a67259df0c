/*
 * Reports a failed track info lookup on the Audio30915 activity with a long toast, so it must run
 * on a thread with a Looper.
 */
package com.cyrevik.souratealbaqarah;

import android.widget.Toast;

final class Audio30915TrackInfoErrorRunnable implements Runnable {
	final Audio30915 audio;

	Audio30915TrackInfoErrorRunnable(Audio30915 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
