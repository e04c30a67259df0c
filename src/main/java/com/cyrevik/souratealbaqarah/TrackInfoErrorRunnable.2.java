package com.cyrevik.souratealbaqarah;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio30921 owner;

    TrackInfoErrorRunnable(final Audio30921 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a toast. No track info fields are changed.
        final Audio30921 o = this.owner;
        o.removeDialog(3);
        Toast.makeText(o, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
