/*
 * Ends a failed track-info lookup on the owner: it dismisses dialog 3 and shows a long
 * unable_to_get_track_info toast, changing none of the owner's track fields.
 */
package com.cyrevik.souratealbaqarah;

import android.widget.Toast;

final class Audio30914TrackInfoErrorRunnable implements Runnable {
    final Audio30914 owner;
    
    Audio30914TrackInfoErrorRunnable(final Audio30914 activity) {
        this.owner = activity;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen behind the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
