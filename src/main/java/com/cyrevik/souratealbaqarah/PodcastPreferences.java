/*
 * Reads the player type from the default shared preferences, where it is stored as an enum name.
 */
package com.cyrevik.souratealbaqarah;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's preferences. */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(final Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return name == null ? PlayerType.STREAM : PlayerType.valueOf(name);
    }
}
