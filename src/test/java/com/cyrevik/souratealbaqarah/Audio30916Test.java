/*
 * Robolectric tests that drive the Audio30916 screen through a ScreenDriver, whose list comes from
 * an .m3u that its playlist manager expands and saves as Audio30916_playlist.json. Most tests
 * click, pick menu items and run the looper, then check the views, the playback service, toasts
 * and intents. For live-stream info, a helper starts a local HttpServer, saves a prepared playlist
 * under the screen's file name and reopens the screen so that the saved list is loaded. The helper
 * also counts status-page requests, which lets a test prove that a bad page is not fetched twice.
 * The server is stopped after every test that started one.
 */
package com.cyrevik.souratealbaqarah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Each job of Audio30916, opened from the launcher; its list is an .m3u that its manager expands. */
@RunWith(RobolectricTestRunner.class)
public class Audio30916Test {
    private ScreenDriver<Audio30916> driver;
    /**
     * Left null unless a test calls the live-stream helper, which is why the teardown checks it.
     */
    private HttpServer server;
    /**
     * Counts hits on /7.html so a test can tell whether a status page was fetched again.
     */
    private int pageRequests;

    @Before
    public void open() throws Exception {
        driver = ScreenDriver.open(Audio30916.class);
    }

    @After
    public void stopServer() {
        // The server is stopped with no delay, so its port and thread never carry over into the
        // next test.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void theLauncherOpensTheScreenWithItsExpandedList() {
        assertEquals("Audio 30916", driver.screen.getTitle().toString());
        assertEquals(2, driver.list().getAdapter().getItemCount());
        assertEquals("Track 2", driver.rowTitle(1));
        // Expanding the .m3u on first open writes the saved playlist file, unlike the array-built
        // screens.
        assertTrue(driver.app.getFileStreamPath("Audio30916_playlist.json").exists());
    }

    @Test
    public void tapPlaysTheTrackWithItsTimes() {
        driver.playRow(1);
        assertTrue(driver.audio.isPlaying());
        assertEquals("Track 2", driver.audio.getCurrentItem().title);
        assertEquals("Track 2", driver.text(R.id.track_title));
        // A two-second track shows "0:02". One second of looper time must tick the label to
        // "0:01".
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
        // While paused, the time label blinks. Samples 500 ms apart must differ, and pressing play
        // must leave the label visible.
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
        // PREPARE_MILLIS gives the service time to prepare the next track before the index is
        // read.
        driver.idle(ScreenDriver.PREPARE_MILLIS);
        assertEquals(1, driver.audio.getPlaylist().getCurrentIndex());
        driver.click(R.id.prev);
        driver.idle(ScreenDriver.PREPARE_MILLIS);
        assertEquals("Track 1", driver.audio.getCurrentItem().title);

        final SeekBar seekBar = (SeekBar) driver.screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands for a drag to 1500 ms, and idle(0) runs
        // the seek. The label truncates this to "0:01", and the position may be off by up to 50
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        driver.idle(0);
        assertEquals("0:01", driver.text(R.id.time_current));
        assertEquals(1500, driver.audio.getPosition(), 50);

        driver.menu(R.id.stop);
        assertTrue(driver.audio.isStopped());
        assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
        // The buttons report each change with a toast, and the menu picks then set repeat to all
        // tracks and shuffle off. Playing a row passes these modes to the service.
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
                driver.app.getSharedPreferences("com.cyrevik.souratealbaqarah.AudioActivity", Context.MODE_PRIVATE);
        // The modes are stored by enum name in the AudioActivity preferences file. One press of
        // repeat from ALL_TRACKS gives OFF.
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, driver.audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTrackInItsDialog() {
        // The description comes from the expanded .m3u entry. No track-info item stays pending
        // once the dialog shows.
        driver.contextMenu(1, 6);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tones listed in an .m3u playlist", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertTrue(driver.screen.showingTrackInfo);
        assertEquals(null, driver.screen.gettingTrackInfoItem);
    }

    /** Reopens the screen on a saved list of a live stream whose server answers /7.html with the page given. */
    private String openWithLiveStreamServing(final String page) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is then read back to build the
        // stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, never /live. Each hit is counted and answered with status 200
        // and the exact length of the page in UTF-8 bytes.
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            final byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        // The four arrays run in parallel, giving each row's location, title, description and
        // kind. Row 0 is the live stream, and row 1 is an asset path that does not exist.
        final Playlist.PlaylistExpander live = new Playlist.PlaylistExpander("Audio30916/playlist_280817_62321_30916", "Live");
        live.expand(new String[] {url, "audio30916/missing.wav"}, new String[] {"Live", "Missing"},
                new String[] {"A stream", "Gone"}, new String[] {"live", "asset"});
        // The playlist is saved under the file name the screen loads, and the screen is then
        // reopened. This way the new screen shows this list instead of expanding the .m3u.
        new Playlist.PlaylistFileStore(live.build()).save(driver.app, "Audio30916_playlist.json");
        driver = ScreenDriver.open(Audio30916.class);
        return url;
    }

    private String dialogText(final int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void aLiveStreamShowsItsServerStatus() throws Exception {
        // In the page, the first field, 5, is shown as listeners and the fifth, 3, as unique
        // listeners. The last field, "Song B", is added below the stream title after a blank line.
        openWithLiveStreamServing("<html><body>5,1,10,100,3,128,Song B</body></html>");
        driver.contextMenu(0, 6);
        assertEquals("Live\n\nSong B", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Online\nListeners: 5 (3 unique)"));
    }

    @Test
    public void aBadStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        final String url = openWithLiveStreamServing("Server is down");
        driver.contextMenu(0, 6);
        // A page that can't be parsed stores the stream URL in lastBadHtml. A second info request
        // must not hit the server again, so the count stays 1. The dialog then falls back to the
        // row's own title and description.
        assertEquals(url, driver.screen.lastBadHtml);
        driver.contextMenu(0, 6);
        assertEquals(1, pageRequests);
        assertEquals("Live", dialogText(R.id.title_text));
        assertEquals("A stream", dialogText(R.id.description_text));
    }

    @Test
    public void anAssetThatCantBeOpenedShowsItsOwnTitle() throws Exception {
        // The page is irrelevant here. Row 1's asset can't be opened, so its dialog shows only the
        // title and description from the arrays.
        openWithLiveStreamServing("");
        driver.contextMenu(1, 6);
        assertEquals("Missing", dialogText(R.id.title_text));
        assertEquals("Gone", dialogText(R.id.description_text));
    }

    @Test
    public void shareFromTheContextMenuAndTheOptionsMenu() {
        // Context item 4 shares the tapped row. The options share uses the playing track, which is
        // "Track 1" after row 0 starts.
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
        // A test MediaProvider is registered and the write permissions are granted, so item 1 can
        // copy row 1's source in and make it the default ringtone.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.contextMenu(1, 1);
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copied = driver.app.getContentResolver().openInputStream(ringtone)) {
            // Row 1 of the expanded list points at audio30912/02.wav, and the copy must match that
            // asset's length.
            assertEquals(driver.app.getAssets().openFd("audio30912/02.wav").getLength(), copied.available());
        }
        assertEquals("Set as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Deleting the saved file first shows that refresh writes it again. The status moves to
        // SAVED and the two rows come back.
        driver.app.deleteFile("Audio30916_playlist.json");
        driver.menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio30916_PlaylistManager.getStatus(driver.screen));
        assertTrue(driver.app.getFileStreamPath("Audio30916_playlist.json").exists());
        assertEquals(2, driver.list().getAdapter().getItemCount());
    }

    @Test
    public void recreationKeepsTheStateAndThePlayback() {
        driver.playRow(1);
        // The info dialog is opened on row 0 while row 1 plays. This shows that the dialog's saved
        // title and the playing title are kept apart across recreation.
        driver.contextMenu(0, 6);
        driver.recreate();
        // The open info dialog is rebuilt from the saved fields.
        assertTrue(driver.screen.showingTrackInfo);
        assertEquals("Track 1", driver.screen.trackInfoTitle);
        assertEquals("Track 2", driver.text(R.id.track_title));
        assertTrue(driver.audio.isPlaying());
        assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(2, driver.list().getAdapter().getItemCount());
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
