/*
 * Base class for the app's screens. onCreate calls the subclass's setContentView() before it looks
 * up R.id.toolbar, because the toolbar exists only once the layout is set. The toolbar then
 * becomes the support action bar. onPostCreate fires onToolbarSwatchReady(-1, -1) after the views
 * are in place. A tap on Up loads the parent screen named by getParentClassNamesArray() and
 * relaunches it, and ParentChecker runs the same lookup ahead of time.
 */
package com.cyrevik.souratealbaqarah;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it sets their content and toolbar, shows the Up arrow to their parent (entry 0 of
 * getParentClassNamesArray()) and calls their hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, entry 0 of its parent class names, is another screen of the app. */
    public static class ParentChecker {
        /**
         * Refuses in this order: a screen not built on this base, a missing or empty parent list,
         * then a parent that names the screen's own class. Example: a screen whose entry 0 equals
         * its own class name gets false, so Up can never restart that same screen.
         */
        public boolean isReachable(final Activity activity, final String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null || names.length == 0 || names[0].equals(activity.getClass().getName())) {
                return false;
            }
            try {
                Class.forName(names[0]);
                return true;
            } catch (final ClassNotFoundException e) {
                return false;
            }
        }
    }

    /** Sets the screen's layout, which holds a Toolbar of id R.id.toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // With this empty default, ParentChecker finds no parent, so a screen that keeps it shows
        // no Up arrow.
        return new String[0];
    }

    /** Called once the screen's views exist; -1 stands for no swatch color and for the theme's text color. */
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The arrow is off by default, because isParentReachable() returns false
                    // unless a subclass overrides it.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(final int resId) {
        setTitle(resId);
    }

    /** Ends a screen's onCreateOptionsMenu; the screen has inflated its own items. */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                final Intent up = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                // CLEAR_TOP with SINGLE_TOP returns to a parent instance already on the back stack
                // instead of stacking a new one, and finish() then closes this screen.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            } catch (final ClassNotFoundException e) {
                // If the parent class cannot be loaded, the tap is reported as unhandled and the
                // screen stays open.
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
