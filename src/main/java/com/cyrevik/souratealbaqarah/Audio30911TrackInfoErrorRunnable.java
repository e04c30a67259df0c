/*
 * Runnable that ends a failed track-info lookup on the owner's screen and tells the user with a
 * long toast.
 */
package com.cyrevik.souratealbaqarah;

import android.widget.Toast;

final class Audio30911TrackInfoErrorRunnable
  implements Runnable
{
  final Audio30911 owner;

  Audio30911TrackInfoErrorRunnable(Audio30911 audio30911) {
    this.owner = audio30911;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Closes dialog 3.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();
  }
}
