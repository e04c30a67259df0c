/*
 * Tests AudioCacheService by handing action intents straight to onStartCommand and then running
 * whichever helper it started (FileDownloader, AudioCacheSaver or AudioCacheLoader) on the test
 * thread. The main looper is idled afterwards so posted results and broadcasts arrive. A loopback
 * HttpServer built before each test serves fixed bytes and counts requests. A path ending in
 * missing.mp3 gets a 404, .html paths are sent as text/html, and slow.mp3 stops halfway until a
 * latch is released, so a cancel can arrive during a download. The cancel test runs the downloader
 * on its own thread because that download blocks. The other tests run everything on one thread.
 */
package com.cyrevik.souratealbaqarah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The cache service's jobs, run through its intents with its helper services, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.cyrevik.souratealbaqarah.";
    /**
     * Served as the body of every successful response. It is only compared back byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private Application app;
    private AudioCacheService service;
    private HttpServer server;
    private String base;
    /**
     * Holds the Accept header of the latest request. It is written on the server's thread.
     */
    private String accept;
    /**
     * Counts every request, including 404s. The overwrite check expects exactly two.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Released by the server once the first chunk of slow.mp3 has been flushed, so the test knows
     * the download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Released by the test to let the slow response write its second chunk and finish.
     */
    private final CountDownLatch resume = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            // Pages go out as text/html. The error test shows the downloader refusing that type.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.endsWith("missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A length of 0 selects chunked encoding, so the body can be written in parts
                // without a known size.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO);
                // Flushing makes the first chunk reach the client before the handler blocks on
                // resume.
                out.flush();
                if (path.endsWith("slow.mp3")) {
                    requested.countDown();
                    try {
                        // Waits at most ten seconds, so the server thread cannot hang if the test
                        // never releases it.
                        resume.await(10, TimeUnit.SECONDS);
                        out.write(AUDIO);
                    } catch (Exception e) {
                        // the client went away
                    }
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sends one of the service's actions as the screens do and returns the helper intent it started, or null. */
    private Intent send(String action, String key, String value) {
        // Every request carries AUTOPLAY true. The first test checks that it comes back on the
        // DOWNLOADED broadcast.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + key, value);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        // Called directly, so the service's handling runs on the test thread before this method
        // returns.
        service.onStartCommand(intent, 0, 1);
        // Pops the next service start from the shadow's queue. It is null when the action started
        // no helper.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs a started intent on its helper service, as its worker thread would, and delivers the broadcasts. */
    private void run(Intent started) {
        try {
            // Builds a new instance of the helper class named in the intent. asSubclass fails if
            // that class is not an IntentService.
            Class<?> type = Class.forName(started.getComponent().getClassName());
            IntentService helper = Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            // Each helper is cast to its own type before onHandleIntent is called. Any class other
            // than the first two is taken to be AudioCacheLoader.
            if (helper instanceof FileDownloader) {
                ((FileDownloader) helper).onHandleIntent(started);
            } else if (helper instanceof AudioCacheSaver) {
                ((AudioCacheSaver) helper).onHandleIntent(started);
            } else {
                ((AudioCacheLoader) helper).onHandleIntent(started);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The helpers' broadcasts and the service's reactions to them are delivered only when the
        // main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast with this AudioCache action, or null. */
    private Intent broadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the end, so the newest broadcast with that action is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + "AudioCache.broadcast." + action).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadsOnceThenReportsAlreadyInCache() throws Exception {
        String uri = base + "tracks/one.mp3";
        Intent download = send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The item is QUEUED as soon as the intent goes out, before the downloader has run.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(uri));
        String path = download.getStringExtra(P + "extra.TO_PATH");
        // The target path chosen by the service is inside the app's external cache directory.
        assertTrue(path.startsWith(app.getExternalCacheDir().getPath()));

        run(download);
        // The downloader asks for audio types.
        assertEquals("audio/*", accept);
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(service.getItem(uri).saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(path, service.getPath(uri));
        assertNotNull(broadcast("DOWNLOADING"));
        assertTrue(broadcast("DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));
        // The status change is also broadcast, with the new state's name in STATUS.
        assertEquals("DOWNLOADED", broadcast("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));

        // A second DOWNLOAD of a saved file starts no helper. It reports ALREADY_IN_CACHE with the
        // stored path and sets the state to READY.
        assertNull(send("DOWNLOAD", "FROM_URI", uri));
        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));

        // OVERWRITE fetches the file again
        Intent overwrite = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        // OVERWRITE makes the service start a new download even though the file is saved.
        service.onStartCommand(overwrite.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.OVERWRITE", true), 0, 2);
        run(shadowOf(app).getNextStartedService());
        // Two requests: the first download and the overwrite. The ALREADY_IN_CACHE call made none.
        assertEquals(2, hits.get());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        Intent download = send("DOWNLOAD", "FROM_URI", uri);
        // A separate downloader runs the download on its own thread, because the slow response
        // blocks until resume is released.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Delivers the downloader's progress so the service sees DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getStatus(uri));

        service.cancelDownload(uri);
        // cancelDownload sends its request as a service start. The test hands it to the running
        // downloader instance, as the system would.
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the server lets the blocked transfer end. join waits up to ten seconds for the
        // worker.
        resume.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(service.getItem(uri).saved);
        // After a cancel, the partly written file is removed and the item is not marked saved.
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        // Runs the delete task's background work at once on the calling thread. Its result is
        // still posted to the main looper, hence the idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = base + "two.mp3";
        run(send("DOWNLOAD", "FROM_URI", uri));
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());

        assertNull(send("DELETE", "FROM_URI", uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).saved);
        // After a delete the state goes back to READY, not NONE.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillRemovesTheFile() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = base + "three.mp3";
        run(send("DOWNLOAD", "FROM_URI", uri));
        File file = new File(service.getPath(uri));

        // The task's result is still queued for the main thread when the service goes.
        assertNull(send("DELETE", "FROM_URI", uri));
        // The service is destroyed while the task's result is still queued. Idling then proves the
        // file is removed and DELETED still broadcast.
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savesAndLoadsTheMap() {
        String uri = base + "three.mp3";
        run(send("DOWNLOAD", "FROM_URI", uri));
        // The progress value must survive the save and load below.
        service.setProgress(uri, 4200);
        run(send("SAVE_CACHE", "FILENAME", "Audio30911_cache.dat"));
        assertEquals("Audio30911_cache.dat", broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(new File(app.getFilesDir(), "Audio30911_cache.dat").exists());

        // A fresh service starts with an empty map, which the contains check confirms.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(service.contains(uri));
        run(send("LOAD_CACHE", "FILENAME", "Audio30911_cache.dat"));
        assertNotNull(broadcast("LOADED"));
        CacheItem item = service.getItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(4200, item.progress);
        assertTrue(service.isAvailable(uri));
        // the loaded map gets the service's listener: its status changes are broadcast
        service.setStatus(uri, CacheItem.CacheState.PLAYING);
        assertEquals("PLAYING", broadcast("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));

        // a file not saved yet loads as an empty map
        run(send("LOAD_CACHE", "FILENAME", "Audio30912_cache.dat"));
        assertFalse(service.contains(uri));
    }

    @Test
    public void mapSurvivesAParcel() {
        // x gets progress, state, path and the saved flag. y gets only a QUEUED state.
        AudioCacheMap map = new AudioCacheMap();
        map.setItemStatusWithProgress("http://a/x.mp3", 7, CacheItem.CacheState.PAUSED);
        map.setPath("http://a/x.mp3", "/cache/x.mp3");
        map.setSaved("http://a/x.mp3", true);
        map.setStatus("http://b/y.mp3", CacheItem.CacheState.QUEUED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        CacheItem x = copy.getItem("http://a/x.mp3");
        assertEquals(7, x.progress);
        assertEquals(CacheItem.CacheState.PAUSED, x.state);
        assertEquals("/cache/x.mp3", x.path);
        // getFileName gives the last segment of the URI.
        assertEquals("x.mp3", copy.getFileName("http://a/x.mp3"));
        assertTrue(copy.isAvailable("http://a/x.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, copy.getStatus("http://b/y.mp3"));
        assertFalse(copy.isAvailable("http://b/y.mp3"));
        // An unknown URI gives an empty path and the NONE state, not null.
        assertEquals("", copy.getPath("http://c/z.mp3"));
        assertEquals(CacheItem.CacheState.NONE, copy.getStatus("http://c/z.mp3"));
    }

    @Test
    public void downloadErrors() {
        // an HTTP error and a refused MIME type end in ERROR with the downloader's message, and no file
        for (String name : new String[] {"missing.mp3", "portal.html"}) {
            String uri = base + name;
            Intent download = send("DOWNLOAD", "FROM_URI", uri);
            run(download);
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.getItem(uri).saved);
            assertFalse(new File(download.getStringExtra(P + "extra.TO_PATH")).exists());
            Intent error = broadcast("ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            // The error message names the cause: the status code for the missing file, or the MIME
            // type for the page.
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(name.endsWith("html") ? "text/html" : "404"));
        }

        // without a network nothing is queued or started
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the service refuse the download before queuing it.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertNull(send("DOWNLOAD", "FROM_URI", base + "four.mp3"));
        assertFalse(service.contains(base + "four.mp3"));
    }
}
