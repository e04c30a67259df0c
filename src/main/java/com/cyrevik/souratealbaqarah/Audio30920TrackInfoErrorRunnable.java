/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.cyrevik.souratealbaqarah;

import android.widget.Toast;

final class Audio30920TrackInfoErrorRunnable implements Runnable {

    final Audio30920 owner;

    Audio30920TrackInfoErrorRunnable(Audio30920 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
