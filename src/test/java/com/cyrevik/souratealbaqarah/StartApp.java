package com.cyrevik.souratealbaqarah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in Robolectric as a device would: the manifest's launcher activity, then the screen tapped
 * there (-Dscreen=N, the list position, 0 by default). Prints the texts each shows and writes target/screen-*.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        final Activity start = Robolectric.buildActivity(launcherClass(launcher), main).setup().get();
        show("launcher", start);

        final ListView list = (ListView) start.findViewById(android.R.id.list);
        final int position = Integer.getInteger("screen", 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        final Intent opened = shadowOf(start).getNextStartedActivity();
        final Activity screen = Robolectric.buildActivity(launcherClass(opened), opened).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        show("screen-" + position, screen);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(final Object target) {
        final String name = target instanceof ResolveInfo ? ((ResolveInfo) target).activityInfo.name
                : ((Intent) target).getComponent().getClassName();
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(final String name, final Activity activity) throws IOException {
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        final View root = activity.getWindow().getDecorView();
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File png = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png.getPath());
    }

    private static void printTexts(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
