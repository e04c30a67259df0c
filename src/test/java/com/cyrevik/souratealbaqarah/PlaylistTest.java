/*
 * Checks the playlist model without any service. It covers stepping with next and previous under
 * each repeat and shuffle mode, playlist and item comparison and lookup, parcelling of items,
 * expansion of m3u assets and of pls lists fetched over HTTP, the JSON file store, and time
 * formatting. Most cases use tracks(n), a list of n asset tracks built without a Context, so two
 * calls give lists with equal content that are separate objects.
 */
package com.cyrevik.souratealbaqarah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** The rules the playlist model rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every call uses the same id and title, which is what lets comparesPlaylistsAndItems treat
     * two such lists as the same playlist.
     */
    private static Playlist tracks(final int n) {
        final String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "f" + i + ".wav";
            titles[i] = "t" + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("id", "title").expand(files, titles, descriptions, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist p = tracks(3);
        // On a fresh list the first next lands on 0, and previous at the first track stays at 0
        // instead of wrapping while repeat is off.
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.previous());
        p.setCurrentIndex(2);
        // Default repeat mode: completing the last of three tracks returns -1 and leaves the index
        // on 2.
        assertEquals(-1, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: completion goes from 2 to 0, and previous goes from
        // 0 back to 2.
        assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.previous());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the track on completion, but a manual next from the last track still
        // ends with -1; previous and manual next then move as usual, 2 to 1 and back to 2.
        assertEquals(2, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.previous());
        assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        final Playlist p = tracks(8), sequential = tracks(8);
        assertTrue(p.hasSameOrder(sequential));
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps index 5 as the current track, so the loop below must yield the other
        // seven indices, each once, before -1.
        p.shuffle();
        assertFalse(p.hasSameOrder(sequential));
        final Set<Integer> seen = new HashSet<Integer>();
        // The condition assigns and tests in one step; -1 ends the run.
        for (int i; (i = p.next(Playlist.AdvanceReason.COMPLETED)) != -1;) {
            assertTrue(seen.add(i));
        }
        assertEquals(7, seen.size());
        assertFalse(seen.contains(5));
    }

    @Test
    public void shuffleOffPlaysTheListsOwnOrderAgain() {
        final Playlist p = tracks(8), sequential = tracks(8);
        p.setCurrentIndex(0);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        do {
            // Repeats until the order really differs, so the sequential steps below prove the
            // list's own order is restored and not matched by chance.
            p.shuffle();
        } while (p.hasSameOrder(sequential));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // From index 0, manual steps give 1 through 7 and then back from 6 to 0: the list's order,
        // not the shuffled one.
        for (int i = 1; i < 8; i++) {
            assertEquals(i, p.next(Playlist.AdvanceReason.MANUAL));
        }
        for (int i = 6; i >= 0; i--) {
            assertEquals(i, p.previous());
        }
    }

    @Test
    public void comparesPlaylistsAndItems() {
        final Playlist a = tracks(2), b = tracks(2);
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
        assertTrue(a.matches(a));
        // matches is false for two lists with equal content that isSamePlaylist accepts.
        assertFalse(a.matches(b));
        // indexOf finds an item from another list by content: the second item of a sits at index 1
        // in b.
        assertEquals(1, b.indexOf(a.getItem(1)));
        assertEquals(1, b.indexOfUri("f1.wav"));
        assertEquals(-1, b.indexOf(AudioItem.empty()));
        assertTrue(AudioItem.areSame(a.getItem(0), b.getItem(0)));
        assertFalse(AudioItem.areSame(a.getItem(0), null));
        // Indices out of range, above or below, give null instead of throwing.
        assertNull(a.getItem(2));
        assertNull(a.getUri(-1));
    }

    @Test
    public void itemsSurviveAParcel() {
        final AudioItem item = new AudioItem("t", "d", "http://h/a.mp3", AudioItem.TrackType.REMOTE);
        item.artist = "a";
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel, since reading starts from the current position, which is after the
        // written data.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameTrack(item));
        assertEquals("a", copy.artist);
        // A REMOTE http track can be downloaded and shows its uri, and its type is not live.
        assertTrue(copy.isDownloadable() && copy.showsUri() && !copy.type.isLive());
    }

    @Test
    public void expandsM3uAssetsAndPlsUrlsAndFailsOnAMissingList() throws IOException {
        // Of the two screens checked, only the arrays of Audio30911 can be expanded.
        assertTrue(Playlist.isExpandable(app, R.array.Audio30911_track_types, R.array.Audio30911_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio30912_track_types, R.array.Audio30912_track_files));
        final Playlist m3u = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio30911_track_files,
                R.array.Audio30911_track_titles, R.array.Audio30911_track_descriptions, R.array.Audio30911_track_types).build();
        assertEquals(3, m3u.size());
        assertEquals("Track 2", m3u.getItem(1).title);
        // Entries from the m3u asset keep their relative asset path and count as assets.
        assertEquals("audio30911/02.wav", m3u.getItem(1).uri);
        assertTrue(m3u.getItem(1).isAsset());

        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.pls", exchange -> {
            // The second entry has no title and a relative path, so its uri is resolved against
            // the list's own URL.
            final byte[] body = "[playlist]\nFile1=http://127.0.0.1/a.mp3\nTitle1=A\nFile2=b.mp3\nNumberOfEntries=2\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            final Playlist pls = new Playlist.PlaylistExpander("id", "t").expand(new String[] {base + "/list.pls"},
                    new String[] {"x"}, new String[] {"d"}, new String[] {"playlist"}).build();
            assertEquals(2, pls.size());
            assertEquals("A", pls.getItem(0).title);
            // An http track fetched from a pls list can be downloaded like any remote track.
            assertTrue(pls.getItem(0).isDownloadable());
            assertEquals(base + "/b.mp3", pls.getItem(1).uri);
            // No context serves missing.m3u, so the server answers 404, and build then gives null
            // instead of a list.
            assertNull(new Playlist.PlaylistExpander("id", "t").expand(new String[] {base + "/missing.m3u"},
                    new String[] {"x"}, new String[] {"d"}, new String[] {"playlist"}).build());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void theFileStoreKeepsThePlaylistAndItsSaveTime() throws IOException {
        final Playlist p = tracks(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        final long before = System.currentTimeMillis();
        new Playlist.PlaylistFileStore(p).save(app, "p.json");
        final Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        store.load(app, "p.json");
        // The timestamp is taken when the file is saved, so it can be no earlier than the time
        // read before the save.
        assertTrue(store.timestamp >= before);
        final Playlist copy = store.getPlaylist(app);
        assertTrue(copy.isSamePlaylist(p));
        // The repeat mode is stored along with the tracks.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals("f1.wav", copy.getUri(1));
        try {
            new Playlist.PlaylistFileStore().load(app, "none.json");
            fail();
        } catch (final FileNotFoundException expected) {
            // NOT_FOUND for the managers
        }
    }

    @Test
    public void formatsTimes() {
        assertEquals("0:00", TimeFormatter.format(-1));
        // 65999 ms is cut down to 65 s, giving 1:05. Negative times show as 0:00, and an hour or
        // more adds an hours field.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }
}
