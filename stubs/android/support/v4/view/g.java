package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.cyrevik.souratealbaqarah.R;

/**
 * Stand-in for a shrunk support-library name that the served 28.0.0 jars don't hold: it swaps a menu item's
 * action view through the served MenuItemCompat to show and remove the refresh spinner.
 */
public final class g {
    private g() {
    }

    /** Shows the refresh spinner in place of the item's icon. */
    public static void b(final MenuItem item) {
        MenuItemCompat.setActionView(item, R.layout.actionbar_indeterminate_progress);
    }

    /** Removes the spinner, so the item's icon shows again. */
    public static void a(final MenuItem item) {
        MenuItemCompat.setActionView(item, (View) null);
    }
}
