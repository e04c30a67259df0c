/*
 * Runs the same screen checks as Audio30911Test on Audio30913, and adds track info for items that
 * the expanded list never holds. These are a live stream whose status page a local HttpServer
 * serves, a stream on a port where nothing listens, and an asset missing from the app. Only
 * openOnSavedList starts the server, and the After method stops it after every test.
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


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** Each job of Audio30913, opened from the launcher; its list is expanded from an .m3u by its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio30913Test {
    private ScreenDriver<Audio30913> driver;
    /**
     * Stays null unless openOnSavedList ran, which is why stopServer checks it.
     */
    private HttpServer server;
    /**
     * URL of a stream that no server answers, kept so the test can compare it with the screen's
     * lastBadHtml.
     */
    private String downUri;

    @Before
    public void open() throws Exception {
        driver = ScreenDriver.open(Audio30913.class);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) closes the server without waiting for open exchanges, which frees its port
            // before the next test.
            server.stop(0);
        }
    }

    @Test
    public void theLauncherOpensTheScreenWithItsExpandedList() {
        assertEquals("Audio 30913", driver.screen.getTitle().toString());
        assertEquals(3, driver.list().getAdapter().getItemCount());
        assertEquals("Track 3", driver.rowTitle(2));
        // The file shows that the manager saved its expanded list while the screen opened.
        assertTrue(driver.app.getFileStreamPath("Audio30913_playlist.json").exists());
    }

    @Test
    public void tapPlaysTheTrackWithItsTimes() {
        // Row 1 is Track 2; its 0:02 total and the 0:01 after a second both come from whole-second
        // truncation.
        driver.playRow(1);
        assertTrue(driver.audio.isPlaying());
        assertEquals("Track 2", driver.audio.getCurrentItem().title);
        assertEquals("Track 2", driver.text(R.id.track_title));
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
        final View time = driver.screen.findViewById(R.id.time_current);
        // The two samples, half a second apart, must differ while paused.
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
        // Waits for the service to prepare the next track before the index is read.
        driver.idle(ScreenDriver.PREPARE_MILLIS);
        assertEquals(1, driver.audio.getPlaylist().getCurrentIndex());
        driver.click(R.id.prev);
        driver.idle(ScreenDriver.PREPARE_MILLIS);
        assertEquals("Track 1", driver.audio.getCurrentItem().title);

        final SeekBar seekBar = (SeekBar) driver.screen.findViewById(R.id.seekbar);
        // A direct listener call with fromUser set to true seeks to 1500 ms, shown as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        driver.idle(0);
        assertEquals("0:01", driver.text(R.id.time_current));
        assertEquals(1500, driver.audio.getPosition(), 50);

        // Stop is reached only through the options menu.
        driver.menu(R.id.stop);
        assertTrue(driver.audio.isStopped());
        assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextWhileAnotherListPlaysOnlyMovesTheListCursor() {
        final Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        // With another list loaded in the service, the Next presses below must not start playback
        // or replace that list.
        driver.audio.setPlaylist(other);
        driver.click(R.id.next);
        driver.click(R.id.next);
        assertTrue(driver.audio.isStopped());
        assertTrue(driver.audio.getPlaylist() == other);
        // The playing indicator ends on row 1 after the two presses.
        assertEquals(View.VISIBLE, driver.list().findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_playing_indicator).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
        // Each indicator click is announced in a toast; the menu choices after them set the modes
        // outright.
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        driver.menu(R.id.repeat_mode_all);
        driver.menu(R.id.shuffle_mode_off);
        driver.playRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audio.getShuffleMode());
        final android.content.SharedPreferences prefs =
                driver.app.getSharedPreferences("com.cyrevik.souratealbaqarah.AudioActivity", android.content.Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        driver.click(R.id.indicator_repeat);
        // From ALL_TRACKS, a single click turns repeat off.
        assertEquals(Playlist.RepeatMode.OFF, driver.audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTrackInItsDialog() {
        // Entry 6 on row 0 opens the dialog for an ordinary expanded track.
        driver.contextMenu(0, 6);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tones listed in an .m3u playlist", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertTrue(driver.screen.showingTrackInfo);
    }

    @Test
    public void shareFromTheContextMenuAndTheOptionsMenu() {
        // Entry 4 shares the long-pressed row; the options-menu share below names the playing row.
        driver.contextMenu(2, 4);
        Intent sent = shadowOf(driver.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 3", sent.getStringExtra(Intent.EXTRA_TEXT));

        driver.playRow(1);
        driver.menu(R.id.share);
        sent = shadowOf(driver.screen).getNextStartedActivity();
        assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneCopiesTheTrackAndMakesItTheDefault() throws Exception {
        // Registers a media provider so the set-as-ringtone action has somewhere to insert its
        // copy.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.contextMenu(1, 1);
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copied = driver.app.getContentResolver().openInputStream(ringtone)) {
            // The copy's size must equal that of 02.wav, which row 1 plays.
            assertEquals(driver.app.getAssets().openFd("audio30913/02.wav").getLength(), copied.available());
        }
        assertEquals("Set as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    /** Reopens the screen on a saved list of a live stream with a status page, one whose server is down, and a lost asset. */
    private void openOnSavedList() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is answered; a request for the stream path itself gets HttpServer's default
        // 404.
        server.createContext("/7.html", exchange -> {
            // The comma list follows TrackInfo2's constructor order: 3 current listeners, online
            // 1, peak 7, max 50, unique 2, bitrate 128, then the song title.
            final byte[] page = "<html><body>3,1,7,50,2,128,Al Baqarah</body></html>".getBytes(StandardCharsets.UTF_8);
            // A positive length fixes the response's content length, so it must equal the number
            // of bytes written next.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            // Closing the exchange ends the response so the reader sees the whole page.
            exchange.close();
        });
        server.start();
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // connections to downUri are refused unless something takes that port in the meantime.
        try (ServerSocket free = new ServerSocket(0)) {
            downUri = "http://127.0.0.1:" + free.getLocalPort() + "/live";
        }
        final Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("Audio30913/playlist_280817_62321_30913", "Saved");
        // Items in row order: the live stream on the server's port, the stream on the unused port,
        // and an asset file the app doesn't ship; only the last one has a description.
        saved.expand(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live", downUri, "lost.wav"},
                new String[] {"Live", "Down", "Lost"}, new String[] {"", "", "Gone from the assets"}, new String[] {"live", "live", "asset"});
        new Playlist.PlaylistFileStore(saved.build()).save(driver.app, "Audio30913_playlist.json");
        // Reopening the screen picks up the file just saved, instead of the earlier expanded list.
        driver = ScreenDriver.open(Audio30913.class);
    }

    private String dialogText(final int id) {
        // Reads a text view from the dialog that the last context-menu action opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPage() throws Exception {
        openOnSavedList();
        driver.contextMenu(0, 6);
        // The title joins the item's title and the page's song title with a blank line between
        // them; the status text starts with Online because the online field is 1.
        assertEquals("Live\n\nAl Baqarah", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Online\n"));
        // A status page that can't be read is remembered, so that stream is not asked again; its title is shown
        // (the shadow prepares a dialog only when it creates it, so the fields are read).
        driver.contextMenu(1, 6);
        // The failed page read still leaves the item's title in place, while the status field
        // stays empty.
        assertEquals("Down", driver.screen.trackInfoTitle);
        assertEquals("", driver.screen.trackInfoShoutcast);
        assertEquals(downUri, driver.screen.lastBadHtml);
    }

    @Test
    public void trackInfoOfALostAssetShowsTheItemAlone() throws Exception {
        openOnSavedList();
        driver.contextMenu(2, 6);
        // Title and description come from the list item alone, because the asset itself can't be
        // opened.
        assertEquals("Lost", dialogText(R.id.title_text));
        assertEquals("Gone from the assets", dialogText(R.id.description_text));
    }

    @Test
    public void aLiveStreamCantBeASound() throws Exception {
        openOnSavedList();
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Entry 3 on the live row is refused with a toast, and no service is started.
        driver.contextMenu(0, 3);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(driver.app).getNextStartedService());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Deleting the file first proves that refresh writes it again; the status must be SAVED
        // and the three rows must come back.
        driver.app.deleteFile("Audio30913_playlist.json");
        driver.menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio30913_PlaylistManager.getStatus(driver.screen));
        assertTrue(driver.app.getFileStreamPath("Audio30913_playlist.json").exists());
        assertEquals(3, driver.list().getAdapter().getItemCount());
    }

    @Test
    public void recreationKeepsTheStateAndThePlayback() {
        driver.playRow(2);
        // Playback lives in the service, so after recreation it still plays Track 3 and the screen
        // shows the same title and the pause button.
        driver.recreate();
        assertEquals("Track 3", driver.text(R.id.track_title));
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
