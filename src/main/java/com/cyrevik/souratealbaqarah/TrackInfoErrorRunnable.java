package com.cyrevik.souratealbaqarah;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio30913 owner;


    TrackInfoErrorRunnable(Audio30913 t) {
        owner = t;
    }


    @Override
    public final void run() {
        // Dismisses dialog 3 and only shows a toast; this path shows no track-info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
