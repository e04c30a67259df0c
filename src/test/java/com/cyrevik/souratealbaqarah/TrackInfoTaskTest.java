/*
 * Robolectric tests for three AsyncTasks: HtmlFetchTask, which turns a stream server's status page
 * into TrackInfo2, and AssetInfoTask and RemoteTrackInfoLoader, which turn MediaMetadataRetriever
 * tags into TrackInfo. Both listeners append what they receive to one list in order, so a test
 * checks both what was reported and in which sequence. Pages come from a JDK HttpServer on
 * loopback, stopped after each test; tags are planted in Robolectric's retriever shadow, keyed by
 * the data source the task will open.
 */
package com.cyrevik.souratealbaqarah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Holds TrackInfo2 and TrackInfo objects, nulls, and "url code" strings for load errors, in
     * arrival order.
     */
    private final List<Object> calls = new ArrayList<>();

    private final HtmlFetchTask.AudioLoadListener statusListener = new HtmlFetchTask.AudioLoadListener() {
        @Override
        public void onLoaded(final TrackInfo2 info) {
            calls.add(info);
        }

        @Override
        public void onLoadError(final String url, final int code) {
            calls.add(url + " " + code);
        }
    };

    private final TrackInfoCallback tagListener = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(final TrackInfo info) {
            calls.add(info);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the task as the screens start it, waits for its background work, then lets it report on the main thread. */
    @SafeVarargs
    private static <P> void run(final AsyncTask<P, ?, ?> task, final P... params) throws Exception {
        task.execute(params);
        // get throws TimeoutException after 20 seconds and rethrows a failure of the background
        // work wrapped in ExecutionException.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stream URL on a loopback server whose /7.html answers with the body given. */
    private String streamServing(final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served while the returned URL ends in /live, so the tests expect the
        // task to fetch /7.html on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void statusPageLineBecomesTrackInfo2() throws Exception {
        // The first six fields fill current, online, peak, max and unique listeners and bitrate;
        // everything after the sixth comma, later commas included, is the title, with &amp;
        // decoded to &.
        final String url = streamServing("<html><body>12,1,40,500,9,128,Reciter, Name - Al &amp; Baqarah</body></html>");
        run(new HtmlFetchTask(statusListener), url);
        assertEquals(1, calls.size());
        final TrackInfo2 info = (TrackInfo2) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Reciter, Name - Al & Baqarah", info.getSongTitle());
    }

    @Test
    public void unreadablePagesReportTheUrlThenEmpty() throws Exception {
        final String notStatus = streamServing("<html><body>Server is down</body></html>");
        run(new HtmlFetchTask(statusListener), notStatus);
        // Same server, other path, so the recorded URLs tell the two runs apart.
        final String notNumbers = notStatus.replace("/live", "/other");
        // Swaps the page for seven fields that are not numbers.
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            final byte[] bytes = "a,b,c,d,e,f,g".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        run(new HtmlFetchTask(statusListener), notNumbers);
        final int port;
        // Binds a free port and closes it at once, so nothing listens there and the connection is
        // refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final String refused = "http://127.0.0.1:" + port + "/live";
        run(new HtmlFetchTask(statusListener), refused);
        // Each failure gives two calls: onLoadError with the URL and a code, then onLoaded with
        // the shared empty TrackInfo2. A page without a status line and one with non-numeric
        // fields both give -3, a refused connection -1.
        assertEquals(6, calls.size());
        assertEquals(notStatus + " -3", calls.get(0));
        assertSame(TrackInfo2.empty(), calls.get(1));
        assertEquals(notNumbers + " -3", calls.get(2));
        assertSame(TrackInfo2.empty(), calls.get(3));
        assertEquals(refused + " -1", calls.get(4));
        assertSame(TrackInfo2.empty(), calls.get(5));
        assertEquals("", TrackInfo2.empty().getSongTitle());
    }

    @Test
    public void assetTagsBecomeTrackInfo() throws Exception {
        final AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio30911/01.wav");
        // The shadow finds tags by data source, so this descriptor, offset and length must match
        // what AssetInfoTask hands the retriever.
        final DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al Baqarah");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        run(new AssetInfoTask(tagListener), afd);
        final TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Reciter", info.artist);
        assertEquals("Al Baqarah", info.album);
        assertEquals("2001", info.year);
    }

    @Test
    public void remoteTagsBecomeTrackInfoAndNoTagsNull() throws Exception {
        // Tags are planted for this URL only; untagged.mp3 has none.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new RemoteTrackInfoLoader(tagListener), "http://127.0.0.1/tagged.mp3");
        run(new RemoteTrackInfoLoader(tagListener), "http://127.0.0.1/untagged.mp3");
        final TrackInfo info = (TrackInfo) calls.get(0);
        // A tag never planted comes back null, while a source with no tags at all is reported as
        // null instead of a TrackInfo.
        assertNull(info.artist);
        assertEquals("1999", info.year);
        assertNull(calls.get(1));
        assertEquals(2, calls.size());
    }
}
