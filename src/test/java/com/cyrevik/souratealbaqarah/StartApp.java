/*
 * A manual run, not a check of results: it fails only when the manifest's launcher is not
 * MainActivity or a step throws, and otherwise leaves its output on stdout and in PNG files for a
 * person to look at.
 */
package com.cyrevik.souratealbaqarah;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in Robolectric as a device would: the manifest's launcher activity, then the screen tapped
 * there (-Dscreen=N, the list position, 0 by default), then its first track played. Prints the texts each shows and
 * writes target/screen-*.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws when no activity answers the launcher intent, and only the first match is
        // checked.
        final ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        if (!launcher.activityInfo.name.equals(MainActivity.class.getName())) {
            throw new IllegalStateException("the launcher is " + launcher.activityInfo.name);
        }
        // Reads the system property screen, so -Dscreen=2 gives position 2; unset or not a number
        // gives 0.
        final int position = Integer.getInteger("screen", 0);
        final ScreenDriver<Activity> driver = new ScreenDriver<Activity>(position);
        show("launcher", driver.launcher);
        // File names carry the position and the screen's class, so runs with different positions
        // don't overwrite each other's pictures.
        show(position + "-" + driver.screen.getClass().getSimpleName(), driver.screen);
        driver.tapRow(0);
        driver.idle(1500);
        show(position + "-" + driver.screen.getClass().getSimpleName() + "-playing", driver.screen);
    }

    private static void show(final String name, final Activity activity) throws IOException {
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        final View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Measures and lays out the whole window at exactly 480 by 800 before drawing, so the
        // picture matches the bitmap size whatever the window reported.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist; otherwise FileOutputStream throws and the run
        // fails.
        final File png = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png.getPath());
    }

    private static void printTexts(final View view) {
        // A view that is invisible or gone hides its whole subtree, so texts inside it are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the order is depth first, parents before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
