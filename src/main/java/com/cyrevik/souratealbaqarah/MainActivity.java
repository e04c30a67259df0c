/*
 * Lists the app's screens from a string array of activity class names. Each is labelled with its
 * manifest label, and the tapped one is started by class name.
 */
package com.cyrevik.souratealbaqarah;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the audio screens of R.array.activity_000_classes by title and opens the one tapped. */
public class MainActivity extends ListActivity {
    private String[] screens;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        // Entry 0 of the array is skipped, so screens[i] is classes[i + 1]; an empty array gives a
        // negative size and throws.
        screens = new String[classes.length - 1];
        final CharSequence[] titles = new CharSequence[screens.length];
        for (int i = 0; i < screens.length; i++) {
            screens[i] = classes[i + 1];
            try {
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, screens[i]), 0).loadLabel(getPackageManager());
            } catch (final PackageManager.NameNotFoundException e) {
                // An entry the package manager does not know shows its class name instead of a
                // label.
                titles[i] = screens[i];
            }
        }
        setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
        // position indexes screens directly because titles was filled in the same order.
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
