package com.cyrevik.souratealbaqarah;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and hides the screens' ad slot.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void setupAds(final Activity activity, final LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Called when a screen with an expandable playlist comes back; there is no ad to reload. */
    public static void refresh() {
    }
}
