/*
 * Closes dialog 3 on audio and shows a long toast saying the track info could not be fetched.
 */
package com.cyrevik.souratealbaqarah;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio30916 audio;
	
	TrackInfoErrorTask(Audio30916 audio) {
		this.audio = audio;
	}

	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
