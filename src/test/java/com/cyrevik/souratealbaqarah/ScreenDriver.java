/*
 * Test harness that opens one screen from MainActivity's list and then drives it with taps, menus,
 * context menus, passing time and recreation. Every action ends in run(), which idles the main
 * looper and hands each service the screen started to a real instance. That way the effects of a
 * tap, such as playback, playlist jobs and broadcasts back to the screen, are in place before the
 * test looks. A single AudioService instance is shared: the screen binds to it and run() feeds it
 * the start commands, so bound calls and started commands see the same state.
 */
package com.cyrevik.souratealbaqarah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Runs a screen as the app does: opened from the launcher's list, bound to the real AudioService, and with
 * every service it starts (player, playlist manager, ringtone setter) run on the intent it sent.
 */
final class ScreenDriver<A extends Activity> {
    /**
     * The preparation delay and length given to every registered asset in the shadow player;
     * playRow waits exactly PREPARE_MILLIS so the tapped track is prepared.
     */
    static final int PREPARE_MILLIS = 50;
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final Activity launcher;
    /**
     * controller and screen are replaced on each recreation, so callers should read screen again
     * afterwards instead of keeping the old activity.
     */
    ActivityController<A> controller;
    A screen;

    /** Opens the screen at position of the launcher's list. */
    @SuppressWarnings("unchecked")
    ScreenDriver(final int position) throws IOException {
        // The host's part: the shadow player knows each bundled asset by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Screens 30911 to 30921, each with an asset folder named audio<number>. The keys are
        // built the same way as the transform above, so the player's lookups match them.
        for (int screen = 30911; screen <= 30921; screen++) {
            final String folder = "audio" + screen;
            {
                for (final String file : app.getAssets().list(folder)) {
                    if (file.endsWith(".wav")) {
                        final AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + file);
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                                new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, PREPARE_MILLIS));
                        afd.close();
                    }
                }
            }
        }
        // A device with its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Lookups run on the calling thread, so their results are posted before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // bindService for AudioService returns this instance's binder, so the screen talks to
        // audio and not to a second instance.
        audio = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));

        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // The click makes the launcher start the screen's activity; the recorded intent supplies
        // both the class to build and the intent the screen receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        final Intent opened = shadowOf(launcher).getNextStartedActivity();
        try {
            controller = Robolectric.buildActivity((Class<A>) Class.forName(opened.getComponent().getClassName()), opened)
                    .setup().visible();
        } catch (final ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        screen = controller.get();
        // Runs the services the screen started while being created.
        run();
    }

    /** Opens the screen of that class from the launcher, as a tap on its title does. */
    static <A extends Activity> ScreenDriver<A> open(final Class<A> screenClass) throws IOException {
        final String[] classes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
        // The list position is the class's index in the array minus one, e.g. index 3 opens row 2.
        // The assertion catches a row that opens some other class.
        final ScreenDriver<A> driver = new ScreenDriver<A>(java.util.Arrays.asList(classes).indexOf(screenClass.getName()) - 1);
        assertEquals(screenClass, driver.screen.getClass());
        return driver;
    }

    /** Runs the services the screen started and delivers what they broadcast, until all is quiet. */
    void run() {
        final Looper main = Looper.getMainLooper();
        // Each round settles the main looper, then takes one started service. After 50 rounds it
        // returns even if services are still queued.
        for (int round = 0; round < 50; round++) {
            shadowOf(main).idle();
            final Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            final String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Starts for AudioService go to the shared instance, with the round number as
                // startId.
                audio.onStartCommand(started, 0, round);
            } else {
                handle(name, started);
            }
        }
    }

    private void handle(final String name, final Intent intent) {
        try {
            // Any other service must be an IntentService. A new instance is created for this one
            // intent and run synchronously through onHandleIntent.
            final Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
            final IntentService service = Robolectric.setupService(type);
            final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass on the main thread (the player's preparation, the blink, the progress polling). */
    void idle(final long millis) {
        // Advances the paused looper's clock so delayed posts fire, then runs whatever services
        // they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    void click(final int id) {
        screen.findViewById(id).performClick();
        run();
    }

    RecyclerView list() {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the list create view holders for the rows
        // that fit. A row outside that area has none, so findViewHolderForAdapterPosition returns
        // null for it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Taps a row of the track list. */
    void tapRow(final int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    String rowTitle(final int position) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    /** Taps a row and lets the player prepare its track. */
    void playRow(final int row) {
        tapRow(row);
        idle(PREPARE_MILLIS);
    }

    /** Picks an entry of a row's context menu, built through the list as a long press builds it. */
    void contextMenu(final int row, final int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the menu the way a long press does; the first item in the given
        // group is the one selected.
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                run();
                return;
            }
        }
        throw new AssertionError("no context entry of group " + group);
    }

    /** Picks an item of the options menu. */
    void menu(final int id) {
        // Goes through the activity's shadow, so the screen's own options-item handling runs.
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    String text(final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Recreates the screen as a rotation does, through its saved state. */
    void recreate() {
        final Bundle state = new Bundle();
        // Same teardown order as a rotation: state is saved first, then pause, stop and destroy.
        controller.saveInstanceState(state).pause().stop().destroy();
        // A new activity from the same intent, created with the saved bundle so it restores the
        // way it would after a rotation.
        controller = Robolectric.buildActivity((Class<A>) screen.getClass(), screen.getIntent())
                .setup(state).visible();
        screen = controller.get();
        run();
    }

    /**
     * Recreates the screen with its dialog of that id open, reopened as Android reopens a managed dialog: when
     * the screen's state is restored, before the services it starts have run. Robolectric's activity keeps no
     * managed dialogs of its own, so this does that part.
     */
    void recreateShowing(final int dialog) {
        final Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity((Class<A>) screen.getClass(), screen.getIntent()).create(state).start()
                .restoreInstanceState(state);
        screen = controller.get();
        // The dialog is shown after the state is restored but before postCreate and resume, and
        // run() comes last.
        screen.showDialog(dialog);
        controller.postCreate(state).resume().visible();
        run();
    }
}
