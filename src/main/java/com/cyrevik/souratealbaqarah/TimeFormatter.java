/*
 * Turns a millisecond position into the clock text shown in the player's time labels.
 */
package com.cyrevik.souratealbaqarah;

import java.util.Locale;

/** Formats a time in milliseconds as M:SS (H:MM:SS from an hour on). */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(final int millis) {
        // Negative input clamps to 0 and partial seconds are dropped: 1999 gives 0:01, and
        // 3,725,000 gives 1 hour, 2 minutes and 5 seconds, so 1:02:05.
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
