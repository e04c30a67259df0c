package com.cyrevik.souratealbaqarah;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service. */
public class AudioService extends Service {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
