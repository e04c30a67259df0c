/*
 * Runnable that ends a failed track-info lookup on the owner's screen and reports it with a long
 * toast.
 */
package com.cyrevik.souratealbaqarah;

import android.widget.Toast;

final class Audio30912TrackInfoErrorRunnable
  implements Runnable
{
  final Audio30912 owner;

  Audio30912TrackInfoErrorRunnable(Audio30912 owner) {
    this.owner = owner;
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
