/*
 * Drives AudioService the way the screens do. It is bound with a START intent, and the instance is
 * taken from the binder's serviceReference. Commands go in through onStartCommand, and the main
 * looper's clock is moved forward with idleFor. ShadowMediaPlayer plays from registered media
 * info, so every track has a fixed duration and a 50 ms preparation, and one data source throws on
 * open. A receiver collects the service's broadcasts in arrival order. drain turns them into
 * "ACTION:extra" strings and clears the list, so each assert sees only what happened since the
 * previous drain.
 */
package com.cyrevik.souratealbaqarah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Drives AudioService as the screens do: bind with START, commands by intent, broadcasts read by a receiver. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String A = "com.cyrevik.souratealbaqarah.";
    /**
     * These URLs are data-source keys for the shadow player, which answers from the info
     * registered in setUp.
     */
    private static final String LIVE = "http://127.0.0.1/live";
    private static final String BROKEN = "http://127.0.0.1/broken.mp3";
    /**
     * Every registered source takes this many milliseconds of looper time to prepare.
     */
    private static final int PREPARE = 50;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper, so it grows only while the looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // The host's part: the shadow player knows a data source by its registered media info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Track i lasts 1000 * i ms, so 01.wav lasts 1000, 02.wav 2000 and 03.wav 3000.
        for (int i = 1; i <= 3; i++) {
            final AssetFileDescriptor afd = app.getAssets().openFd("audio30911/0" + i + ".wav");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(1000 * i, PREPARE));
            afd.close();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(60000, PREPARE));
        // Opening BROKEN throws an IOException, which the service reports as an ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("404"));

        final IntentFilter filter = new IntentFilter(A + "broadcast.STATE_CHANGED");
        filter.addAction(A + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(A + "broadcast.POSITION_CHANGED");
        filter.addAction(A + "broadcast.TRACK_CHANGED");
        filter.addAction(A + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(receiver, filter);

        final Intent bind = new Intent(A + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(A + "extra.PLAYER_TYPE", 0);
        // create() runs onCreate before the binding below.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind returns a ServiceBinder. The test reaches the service through its reference
        // rather than the controller.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();

        playlist = new Playlist();
        playlist.id = "test";
        playlist.add(new AudioItem("One", null, "audio30911/01.wav", AudioItem.TrackType.ASSET));
        playlist.add(new AudioItem("Two", null, "audio30911/02.wav", AudioItem.TrackType.ASSET));
        playlist.add(new AudioItem("Three", null, "audio30911/03.wav", AudioItem.TrackType.ASSET));
        // The playlist object stays shared with the service, so tests can change its modes and
        // items in place.
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        app.unregisterReceiver(receiver);
        controller.destroy();
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        // Preparation has not finished yet, so the duration reads -1 until idle(PREPARE).
        play(1);
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Two", "STATE_CHANGED:Preparing"), drain());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
        idle(PREPARE);
        assertEquals(List.of("STATE_CHANGED:Playing"), drain());
        // The second track was registered at 2000 ms.
        assertEquals(2000, service.getDuration());
        assertFalse(service.isStreaming());

        idle(300);
        command(service.getPauseAction());
        // The position is read once paused and must not move while the clock runs on.
        final int paused = service.getPosition();
        assertTrue(service.isPaused());
        idle(300);
        assertEquals(paused, service.getPosition());
        // PLAY on the paused track resumes it, giving Paused then Playing with no new Preparing.
        play(1);
        assertEquals(List.of("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), drain());

        // A seek is reported as POSITION_CHANGED carrying the target position.
        service.seekTo(1500);
        idle(0);
        assertEquals(List.of("POSITION_CHANGED:1500"), drain());

        command(service.getStopAction());
        assertEquals(List.of("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:No track"), drain());
        assertFalse(service.hasTrack());
        // With no track loaded, the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void assetsComeFromThePlaylistFolder() {
        // With a folder set, the item's URI is taken relative to it, so "03.wav" opens
        // audio30911/03.wav and reports 3000 ms.
        playlist.folder = "audio30911";
        playlist.items.get(0).uri = "03.wav";
        play(0);
        idle(PREPARE);
        assertEquals(3000, service.getDuration());
    }

    @Test
    public void previousAndNextFollowRepeatAndShuffle() {
        // With repeat off, next on the last track stays at index 2, and previous moves back to
        // "Two".
        play(2);
        command(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        command(service.getPreviousAction());
        assertEquals("Two", service.getCurrentItem().title);

        // With ALL_TRACKS, next wraps from the last track to the first and previous wraps back
        // again.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        command(service.getNextAction());
        assertEquals("One", service.getCurrentItem().title);
        command(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK does not hold the next button: next still moves from index 0 to 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        command(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());

        // Shuffled, the current track comes first and the others follow it in some order: from the middle
        // track, two steps reach both others (played one after the other they would never reach the first).
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        final Set<String> seen = new HashSet<String>();
        command(service.getNextAction());
        seen.add(service.getCurrentItem().title);
        command(service.getNextAction());
        seen.add(service.getCurrentItem().title);
        assertEquals(Set.of("One", "Three"), seen);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void completionMovesOnAsTheRepeatModeSays() {
        // Under ONE_TRACK, a track that completes after 1000 ms is prepared again at index 0, so
        // Preparing is seen twice.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        idle(PREPARE + 1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(2, count("STATE_CHANGED:Preparing"));

        // Repeat set to OFF while track 0 plays again. When it completes, playback moves on to
        // "Two".
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(PREPARE + 1000);
        assertEquals("Two", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // From the 3000 ms third track, ALL_TRACKS wraps to the first when it completes.
        idle(PREPARE + 3000);
        assertEquals("One", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // Drops the events of starting play, so only Playing and those that follow are checked.
        drain();
        idle(PREPARE + 3000);
        assertTrue(service.isStopped());
        assertEquals(List.of("STATE_CHANGED:Playing", "STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:No track"),
                drain());
    }

    @Test
    public void aStreamThatFailsGivesAnError() {
        playlist.add(new AudioItem("Live", null, LIVE, AudioItem.TrackType.LIVE));
        playlist.add(new AudioItem("Broken", null, BROKEN, AudioItem.TrackType.REMOTE));
        // Index 4 is "Broken", after the three assets and "Live". It fails on open, leaving the
        // service stopped with an error as the last event.
        play(4);
        assertTrue(service.isStopped());
        final List<String> events = drain();
        assertEquals("ERROR:Unable to play Broken.", events.get(events.size() - 1));

        // After 500 ms of playback the live source reports an error with what 1 and extra -1004,
        // MediaPlayer's unknown-error and I/O codes.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(LIVE)).scheduleErrorAtOffset(500, 1, -1004);
        play(3);
        idle(PREPARE);
        assertTrue(service.isStreaming());
        // A live stream has no duration, so it reads -1 while playing.
        assertEquals(-1, service.getDuration());
        drain();
        // When the scheduled error fires, the service stops, clears the track and broadcasts the
        // error.
        idle(500);
        assertEquals(List.of("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:No track", "ERROR:Unable to play Live."),
                drain());
    }

    /** What the screens do before a PLAY, then the PLAY. */
    private void play(final int index) {
        // Repeats the screens' setup before each PLAY: the same playlist, a zero start position
        // and autoStart off.
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoStart(false);
        final Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra(A + "extra.TRACK_INDEX", index);
        intent.putExtra(A + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs the posted work without moving the clock, so preparation is still pending
        // when play returns.
        idle(0);
    }

    private void command(final String action) {
        service.onStartCommand(new Intent(action, null, app, service.getClass()), 0, 1);
        idle(0);
    }

    private void idle(final int millis) {
        // Moves the fake clock forward and runs every task that falls due, including preparations
        // and completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Counts through drain, so the list is cleared as a side effect.
     */
    private int count(final String event) {
        int n = 0;
        for (final String e : drain()) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }

    /** The broadcasts received since the last call, as ACTION[:the extra a screen reads]. */
    private List<String> drain() {
        final List<String> events = new ArrayList<String>();
        for (final Intent i : broadcasts) {
            // Drops the shared "broadcast." prefix so only the short action name is left.
            final String action = i.getAction().substring((A + "broadcast.").length());
            final String extra = action.equals("STATE_CHANGED") ? i.getStringExtra(A + "extra.STATE")
                    : action.equals("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(A + "extra.NOW_PLAYING_TEXT")
                    : action.equals("POSITION_CHANGED") ? String.valueOf(i.getIntExtra(A + "extra.SEEK_POSITION", -2))
                    : action.equals("ERROR") ? i.getStringExtra(A + "extra.ERROR_MESSAGE") : null;
            events.add(extra == null ? action : action + ":" + extra);
        }
        // Cleared so the next call returns only broadcasts received after this one.
        broadcasts.clear();
        return events;
    }
}
