/*
 * Ends a track-info lookup with an error message instead of dialog 2, leaving the activity's
 * fields, task and pending item as they were.
 */
package com.cyrevik.souratealbaqarah;

import android.widget.Toast;

final class Audio30919TrackInfoErrorRunnable implements Runnable {
    final Audio30919 activity;

    Audio30919TrackInfoErrorRunnable(Audio30919 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long-duration toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
