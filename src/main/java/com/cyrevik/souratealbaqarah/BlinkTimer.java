/*
 * Repeats a Runnable on the main looper every 500 ms, from start() until stop(). The tick runs
 * first and is then reposted, so the loop keeps going until its callback is removed.
 */
package com.cyrevik.souratealbaqarah;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second, from start() until stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next tick is posted after this one runs, so a slow tick delays the following one
            // instead of piling them up.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(final Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start while ticking changes nothing. */
    public void start() {
        // The pending loop is removed before posting, so a second start leaves a single loop with
        // its delay restarted.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
