/*
 * Robolectric tests that drive the Audio30915 screen through a ScreenDriver, checking its
 * three-row list, player controls, menus and dialogs against the playback service exposed as the
 * driver's audio. Each test acts through clicks, option picks or context-menu picks and then runs
 * the main looper with idle, because timers, blinking and track preparation need looper time.
 * Because the list comes from arrays, the options menu has no refresh item and the playlist
 * manager status stays UNKNOWN. The tracks last two seconds and are read back from the service,
 * the views, toasts and started intents.
 */
package com.cyrevik.souratealbaqarah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** Each job of Audio30915, opened from the launcher; its list is built from its track arrays. */
@RunWith(RobolectricTestRunner.class)
public class Audio30915Test {
    /**
     * Reassigned before every test, so no test sees a screen left over from another.
     */
    private ScreenDriver<Audio30915> driver;

    @Before
    public void open() throws Exception {
        driver = ScreenDriver.open(Audio30915.class);
    }

    @Test
    public void theLauncherOpensTheScreenWithItsListAndNoRefresh() {
        assertEquals("Audio 30915", driver.screen.getTitle().toString());
        assertEquals(3, driver.list().getAdapter().getItemCount());
        assertEquals("Track 3", driver.rowTitle(2));
        // With no refresh item the screen offers no way to rebuild the list. The manager status
        // therefore never leaves UNKNOWN.
        assertEquals(null, shadowOf(driver.screen).getOptionsMenu().findItem(R.id.refresh));
        assertEquals(PlaylistStatus.UNKNOWN, Audio30915_PlaylistManager.getStatus(driver.screen));
    }

    @Test
    public void tapPlaysTheTrackWithItsTimes() {
        driver.playRow(1);
        assertTrue(driver.audio.isPlaying());
        assertEquals("Track 2", driver.audio.getCurrentItem().title);
        assertEquals("Track 2", driver.text(R.id.track_title));
        // A two-second track is shown as minutes:seconds, "0:02". After 1000 ms of looper time the
        // current label must read "0:01".
        assertEquals("0:02", driver.text(R.id.time_total));
        assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.pause).getVisibility());
        driver.idle(1000);
        assertEquals("0:01", driver.text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        driver.playRow(0);
        driver.click(R.id.pause);
        assertTrue(driver.audio.isPaused());
        assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.play).getVisibility());
        // The paused time label blinks. Two samples 500 ms apart must differ in visibility, and
        // resuming must leave the label visible.
        final View time = driver.screen.findViewById(R.id.time_current);
        driver.idle(500);
        final int first = time.getVisibility();
        driver.idle(500);
        assertTrue(first != time.getVisibility());
        driver.click(R.id.play);
        assertTrue(driver.audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopPreviousNextAndSeekGoThroughTheService() {
        driver.playRow(0);
        driver.click(R.id.next);
        // Waiting PREPARE_MILLIS lets the service prepare the next track before its index is
        // checked. The index goes from 0 to 1.
        driver.idle(ScreenDriver.PREPARE_MILLIS);
        assertEquals(1, driver.audio.getPlaylist().getCurrentIndex());
        driver.click(R.id.prev);
        driver.idle(ScreenDriver.PREPARE_MILLIS);
        assertEquals("Track 1", driver.audio.getCurrentItem().title);

        final SeekBar seekBar = (SeekBar) driver.screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true to stand for a drag to 1500 ms, and idle(0)
        // runs the seek. The label truncates 1500 ms to "0:01", and the service position may be
        // off by up to 50 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        driver.idle(0);
        assertEquals("0:01", driver.text(R.id.time_current));
        assertEquals(1500, driver.audio.getPosition(), 50);

        // The stop item in the options menu stops the service and brings the play button back.
        driver.menu(R.id.stop);
        assertTrue(driver.audio.isStopped());
        assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextWhileAnotherListPlaysOnlyMovesTheListCursor() {
        // Once the service plays a different, empty list, next must leave the service stopped and
        // on that list. Only this screen's cursor moves, and after two presses the playing
        // indicator sits on row 1 even with three rows.
        final Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        driver.audio.setPlaylist(other);
        driver.click(R.id.next);
        driver.click(R.id.next);
        assertTrue(driver.audio.isStopped());
        assertTrue(driver.audio.getPlaylist() == other);
        assertEquals(View.VISIBLE, driver.list().findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_playing_indicator).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
        // The buttons report each change with a toast. The menu picks that follow set repeat to
        // all tracks and turn shuffle off.
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        driver.menu(R.id.repeat_mode_all);
        driver.menu(R.id.shuffle_mode_off);
        // Playing a row after the picks is what passes the modes to the service.
        driver.playRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audio.getShuffleMode());
        final android.content.SharedPreferences prefs =
                driver.app.getSharedPreferences("com.cyrevik.souratealbaqarah.AudioActivity", android.content.Context.MODE_PRIVATE);
        // The modes are kept by enum name in the AudioActivity preferences file, under REPEAT_MODE
        // and PLAYLIST_MODE.
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // From ALL_TRACKS, one press of the repeat button gives OFF.
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, driver.audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTrackInItsDialog() {
        // Context item 6 on row 0 opens the info dialog for the first track, with its own
        // description.
        driver.contextMenu(0, 6);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A two-second 494 Hz tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertTrue(driver.screen.showingTrackInfo);
    }

    @Test
    public void shareFromTheContextMenuAndTheOptionsMenu() {
        // Context item 4 shares the tapped row. The options share uses the playing track, so it
        // reads "Track 1" after row 0 plays.
        driver.contextMenu(1, 4);
        Intent sent = shadowOf(driver.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));

        driver.playRow(0);
        driver.menu(R.id.share);
        sent = shadowOf(driver.screen).getNextStartedActivity();
        assertEquals("Listening to Track 1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneCopiesTheTrackAndMakesItTheDefault() throws Exception {
        // A test MediaProvider is registered under the MediaStore authority and the write
        // permissions are granted, so item 1 can copy the track in and make it the default
        // ringtone.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.contextMenu(1, 1);
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copied = driver.app.getContentResolver().openInputStream(ringtone)) {
            // The copy must be exactly as long as the row's asset, audio30915/02.wav.
            assertEquals(driver.app.getAssets().openFd("audio30915/02.wav").getLength(), copied.available());
        }
        assertEquals("Set as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTheStateAndThePlayback() {
        driver.playRow(1);
        // Recreation must keep the playing title, the playback itself, the pause button and all
        // three rows.
        driver.recreate();
        assertEquals("Track 2", driver.text(R.id.track_title));
        assertTrue(driver.audio.isPlaying());
        assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(3, driver.list().getAdapter().getItemCount());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // Up starts MainActivity and finishes this screen.
        driver.menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(driver.screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(driver.screen.isFinishing());
    }
}
