/*
 * Reads values out of a context's current theme: attribute resource ids, text colors and other
 * color attributes. It can also wrap a context in another style. Every color getter goes through
 * one private helper, which resolves a single attribute with obtainStyledAttributes and returns a
 * fallback color when the theme leaves the attribute unset.
 */
package com.cyrevik.souratealbaqarah;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colors and themes that the screens read from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, 0 when it is not set. */
    public static int getAttrResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs set to true, the lookup follows references to the final resource, so
        // resourceId is the id at the end of that chain; a failed lookup returns 0, which no real
        // resource id uses.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(final Context context, final int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's primary text color. */
    public static int getTextColor(final Context context) {
        // The fallback is opaque black in ARGB.
        return getAttrColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's secondary text color, or fallback when the theme has none. */
    public static int getSecondaryColor(final Context context, final int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The color a color attribute of the theme holds. */
    public static int getAttrColor(final Context context, final int attr) {
        // An unset attribute comes back as 0, which is the same int as a fully transparent color,
        // so callers can't tell the two apart.
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(final Context context, final int attr, final int fallback) {
        // The one-element array puts the attribute at index 0, which is the index getColor reads
        // below.
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // recycle runs in finally, so the TypedArray goes back to the framework even when
            // getColor throws; it must not be touched afterwards.
            a.recycle();
        }
    }
}
