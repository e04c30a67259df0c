/*
 * Dismisses dialog 3 on the owner, then shows the unable_to_get_track_info string as a long toast.
 */
package com.cyrevik.souratealbaqarah;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {
  final Audio30917 owner;

  AudioToastRunnable(Audio30917 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);

    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
