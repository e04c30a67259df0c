/*
 * Drives each screen's playlist manager service through its EXPAND, LOAD, SAVE and CANCEL jobs by
 * calling onHandleIntent directly. It checks each result three ways: the last broadcast the app
 * sent, the STATUS kept in the screen's shared preferences, and the playlist left in the manager's
 * static slot. The slot is reached by reflection as the static non-private method that takes or
 * returns a Playlist, so a test can seed it before a job and read it after. Each test loops over
 * all eleven screens in SCREENS order, which SIZES follows.
 */
package com.cyrevik.souratealbaqarah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Each job of the eleven Audio309xx_PlaylistManager services, run through the managers' own code. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String[] SCREENS = {"30911", "30912", "30913", "30914", "30915", "30916", "30917", "30918",
            "30919", "30920", "30921"};
    /**
     * Prefix shared by every extra key, both those sent to a manager and the STATUS read back from
     * its broadcasts; unlike the action names it carries no screen number.
     */
    private static final String EXTRA = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.";
    /**
     * Expected track count after EXPAND for the screen at the same index in SCREENS, e.g. screen
     * 30912 at index 1 builds 2 tracks.
     */
    private static final int[] SIZES = {3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();

    private static String file(final String screen) {
        return "Audio" + screen + "_playlist.json";
    }

    /**
     * The action name is screen-specific, e.g. screen 30911 with LOAD gives
     * com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.action.LOAD, and every job carries
     * that screen's file name.
     */
    private Intent intent(final String screen, final String action) {
        return new Intent("com.cyrevik.souratealbaqarah.Audio" + screen + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", file(screen));
    }

    /**
     * Robolectric creates and starts a new instance on each call, so nothing held in an instance
     * carries from one job to the next; only static slots, files and preferences do.
     */
    private IntentService manager(final String screen) throws Exception {
        return Robolectric.setupService(
                Class.forName("com.cyrevik.souratealbaqarah.Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class));
    }

    /** The manager's own static playlist getter or setter, whatever it is named. */
    private static Method slot(final String screen, final boolean setter) throws Exception {
        // getDeclaredMethods has no fixed order, so if several methods fit, any of them may come
        // back. A setter must take exactly one Playlist; a getter must take nothing and return
        // Playlist.
        for (final Method m : Class.forName("com.cyrevik.souratealbaqarah.Audio" + screen + "_PlaylistManager").getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && !Modifier.isPrivate(m.getModifiers())
                    && (setter ? m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class
                            : m.getParameterCount() == 0 && m.getReturnType() == Playlist.class)) {
                // Lifts reflective access checks so the later invoke works whatever the access of
                // the method or its class.
                m.setAccessible(true);
                return m;
            }
        }
        // An assertion rather than an exception, so a manager without such a method fails the test
        // with its screen named.
        throw new AssertionError("no playlist slot in manager " + screen);
    }

    private void run(final String screen, final Intent intent) throws Exception {
        run(manager(screen), intent);
    }

    private static void run(final IntentService manager, final Intent intent) throws Exception {
        // The lookup finds the abstract declaration on IntentService, but invoke still dispatches
        // to the manager's override. The job runs synchronously on the test thread, skipping
        // onStartCommand and the worker queue.
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
    }

    /** The last broadcast of the screen's manager: its action's last word and its STATUS extra. */
    private String lastBroadcast(final String screen) {
        // Robolectric records every broadcast sent through the application; get fails with an
        // index error if nothing has been sent yet.
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final Intent i = sent.get(sent.size() - 1);
        final String action = i.getAction();
        // A broadcast from another screen's manager fails here, with the action as the message.
        assertTrue(action, action.startsWith("com.cyrevik.souratealbaqarah.Audio" + screen + ".PlaylistManager.broadcast."));
        final String status = i.getStringExtra(EXTRA + "STATUS");
        // Example: an action ending in broadcast.ERROR with STATUS CANCELLED_LOADING gives "ERROR
        // CANCELLED_LOADING"; with no STATUS only the last word is returned, e.g.
        // "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status);
    }

    private void expand(final String screen) throws Exception {
        // The seed carries the id the expanded list must keep. It goes into the slot before the
        // job because EXPAND works from the slot's playlist; an empty slot gives ERROR_EXPANDING
        // in the last test.
        final Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "Audio" + screen + "/playlist";
        slot(screen, true).invoke(null, seed.build());
        final String prefix = "Audio" + screen + "_track_";
        // The arrays are found by name, e.g. Audio30911_track_files, and getIdentifier gives 0 for
        // a name that does not exist. SAVE_AFTER_EXPANDING makes the job also write the file,
        // which is why it ends with PLAYLIST_SAVED.
        run(screen, intent(screen, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(prefix + "files", "array", app.getPackageName()))
                .putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(prefix + "titles", "array", app.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(prefix + "descriptions", "array", app.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(prefix + "types", "array", app.getPackageName()))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void load(final String screen) throws Exception {
        // Emptying the slot first means any playlist found there afterwards can only have come
        // from the file.
        slot(screen, true).invoke(null, (Playlist) null);
        // The maximum age is one day (86400000 ms); the stale case below backdates the file by two
        // days.
        run(screen, intent(screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    }

    private String status(final String screen) {
        // Each screen has its own preferences file, and UNKNOWN stands for no STATUS written yet.
        return app.getSharedPreferences("com.cyrevik.souratealbaqarah.Audio" + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "UNKNOWN");
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        // An index loop rather than for-each, because SIZES is paired with SCREENS by position.
        for (int s = 0; s < SCREENS.length; s++) {
            final String screen = SCREENS[s];
            expand(screen);
            assertEquals(screen, "PLAYLIST_SAVED", lastBroadcast(screen));
            assertEquals(screen, "SAVED", status(screen));
            final Playlist built = (Playlist) slot(screen, false).invoke(null);
            assertEquals(screen, SIZES[s], built.size());
            assertEquals(screen, "Audio" + screen + "/playlist", built.id);
            // The saved file lives in the app's private files directory as
            // Audio<screen>_playlist.json.
            assertTrue(screen, app.getFileStreamPath(file(screen)).exists());
        }
    }

    @Test
    public void loadGivesAFreshPlaylistAndTellsStaleMissingAndBrokenFilesApart() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            final String screen = SCREENS[s];
            // No expand has run for this screen yet in this test, so there is no file to load.
            load(screen);
            assertEquals(screen, "PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast(screen));

            expand(screen);
            load(screen);
            assertEquals(screen, "PLAYLIST_LOADED", lastBroadcast(screen));
            assertEquals(screen, SIZES[s], ((Playlist) slot(screen, false).invoke(null)).size());

            final JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(file(screen)).toPath()),
                    StandardCharsets.UTF_8));
            // Two days old against the one-day limit passed by load(), so the same, otherwise
            // valid file now counts as stale.
            json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            write(screen, json.toString());
            load(screen);
            assertEquals(screen, "PLAYLIST_NOT_LOADED STALE", lastBroadcast(screen));

            // Unparseable text; for this case the test checks the stored status rather than the
            // broadcast.
            write(screen, "{not json");
            load(screen);
            assertEquals(screen, "ERROR_LOADING", status(screen));
        }
    }

    private void write(final String screen, final String text) throws Exception {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream out = app.openFileOutput(file(screen), Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void saveWritesTheSlotPlaylistAndCancelStopsTheNextJob() throws Exception {
        for (final String screen : SCREENS) {
            expand(screen);
            // Deleting the file that expand saved means it can only reappear through SAVE, which
            // writes the slot's playlist.
            app.deleteFile(file(screen));
            run(screen, intent(screen, "SAVE"));
            assertEquals(screen, "PLAYLIST_SAVED", lastBroadcast(screen));
            assertTrue(screen, app.getFileStreamPath(file(screen)).exists());

            final IntentService manager = manager(screen);
            // CANCEL goes through onStartCommand, as a real start would, and the LOAD that follows
            // is invoked directly on that same instance. The manager then reports the LOAD as
            // cancelled instead of loading.
            manager.onStartCommand(intent(screen, "CANCEL"), 0, 1);
            final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, intent(screen, "LOAD"));
            assertEquals(screen, "ERROR CANCELLED_LOADING", lastBroadcast(screen));
        }
    }

    @Test
    public void aCancelBeforeExpandIsReportedOnceAndStaysCancelled() throws Exception {
        for (final String screen : SCREENS) {
            // A seed without an id is enough, since the job is expected to stop before using it.
            slot(screen, true).invoke(null, new Playlist.PlaylistExpander(app).build());
            final IntentService manager = manager(screen);
            manager.onStartCommand(intent(screen, "CANCEL"), 0, 1);
            // Counting the broadcasts first lets the test prove that the cancelled job sends
            // exactly one.
            final int sent = shadowOf(app).getBroadcastIntents().size();
            run(manager, intent(screen, "EXPAND"));
            assertEquals(screen, "ERROR CANCELLED_EXPANDING", lastBroadcast(screen));
            assertEquals(screen, sent + 1, shadowOf(app).getBroadcastIntents().size());
            // The cancellation is also kept as the stored status, not only broadcast.
            assertEquals(screen, "CANCELLED_EXPANDING", status(screen));
        }
    }

    @Test
    public void expandWithoutASeedPlaylistIsAnError() throws Exception {
        for (final String screen : SCREENS) {
            // With the slot emptied, EXPAND has no seed to build on.
            slot(screen, true).invoke(null, (Playlist) null);
            run(screen, intent(screen, "EXPAND"));
            assertEquals(screen, "ERROR ERROR_EXPANDING", lastBroadcast(screen));
            assertNotNull(screen, status(screen));
        }
    }
}
