package com.cyrevik.souratealbaqarah;

import android.app.Activity;
import android.widget.Toast;

/** Ends an Audio30913 or Audio30921 track-info lookup that has no item to look up. */
final class TrackInfoErrorRunnable implements Runnable {
    final Activity owner;


    TrackInfoErrorRunnable(final Activity owner) {
        this.owner = owner;
    }


    @Override
    public final void run() {
        // Dismisses dialog 3 and only shows a toast; this path shows no track-info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
