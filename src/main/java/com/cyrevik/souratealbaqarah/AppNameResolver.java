/*
 * Gives the app's name in two forms: the string resource of the manifest label, and the name as
 * text.
 */
package com.cyrevik.souratealbaqarah;

import android.content.Context;

/** The app's name, which share texts use when there is no track to name. */
public final class AppNameResolver {
    private AppNameResolver() {
    }

    /** The string resource of the app's name. */
    public static int getNameResId(final Context context) {
        final int label = context.getApplicationInfo().labelRes;
        // A labelRes of 0 means the label is not a string resource, so R.string.app_name takes its
        // place.
        return label != 0 ? label : R.string.app_name;
    }

    public static String getName(final Context context, final int resId) {
        // A resId of 0 or less falls back to the label that the package manager reports.
        return resId > 0 ? context.getString(resId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
