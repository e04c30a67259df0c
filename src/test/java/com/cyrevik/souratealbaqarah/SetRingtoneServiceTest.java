/*
 * Robolectric tests that run SetRingtoneService straight from an intent carrying an AudioItem, an
 * asset folder and a RingtoneManager type, then check every effect: the row it inserts into an
 * in-memory media provider, the bytes written behind that row, the system default for the type,
 * the last broadcast and the last toast. The provider is registered afresh under
 * MediaStore.AUTHORITY before each test, so rows never carry over between tests. Remote tracks
 * come from a JDK HttpServer bound to loopback on a free port, which is stopped after each test
 * that started one.
 */
package com.cyrevik.souratealbaqarah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** Stands in for the system's media provider: keeps the inserted rows, each with its file in a temporary folder. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Row ids are list positions plus one, and a deleted row is set to null instead of removed
         * so later ids still point at their own rows; rows.isEmpty() therefore holds only when
         * nothing was ever inserted.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            rows.add(new ContentValues(values));
            // The first insert returns the collection uri with /1 appended, which row() maps back
            // to index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        ContentValues row(final Uri uri) {
            // Maps id n to index n - 1; a deleted id gives null, and an id never handed out throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String where, final String[] args) {
            // Merges into the stored row rather than replacing it, so an update that only clears
            // IS_PENDING keeps the name, title, path and type flags; the where clause is ignored
            // and one row is always reported.
            row(uri).putAll(values);
            return 1;
        }

        @Override
        public int delete(final Uri uri, final String where, final String[] args) {
            rows.set((int) ContentUris.parseId(uri) - 1, null);
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
            // Each id gets its own file in the cache dir, created on first write because
            // ParcelFileDescriptor.parseMode turns "w" into create-and-truncate; the service's
            // write and the test's later read of the same uri meet in this file.
            final File file = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(final Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(final Uri uri, final String[] projection, final String where, final String[] args, final String order) {
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaProvider media;
    private HttpServer server;

    @Before
    public void registerMediaProvider() {
        // Returns the created instance, so the tests read the very rows that the service's content
        // resolver calls wrote.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopServer() {
        // Only the tests with remote tracks create a server; stop(0) closes it without waiting for
        // open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Builds the intent as the screens' setTrackAsSound does and runs the service on it. */
    private void setAsSound(final AudioItem item, final String folder, final int type) {
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the service's work is done when it returns;
        // the toasts and broadcasts it posts to the main thread run only in the idle below.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the action of the most recent broadcast, failing if none was sent or if it lacks
     * CATEGORY_DEFAULT.
     */
    private String lastBroadcast() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final Intent last = sent.get(sent.size() - 1);
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }

    private static byte[] read(final InputStream in) throws IOException {
        try (InputStream stream = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The default of the type is the entry the service added, finished, marked for its type and holding these bytes. */
    private void assertDefaultHolds(final int type, final String flag, final String relativePath, final byte[] bytes) throws IOException {
        // Null when the service never set a default for this type.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The default must be an item of the primary external audio collection, that is, the
        // collection's uri followed by / and an id.
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/"));
        final ContentValues row = media.row(uri);
        assertEquals(relativePath, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(row.getAsBoolean(flag));
        // IS_PENDING back at 0 shows the service finished the entry after writing it.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // Reading the uri goes through the provider's openFile, so this compares the bytes the
        // service wrote with the source.
        assertArrayEquals(bytes, read(app.getContentResolver().openInputStream(uri)));
        assertEquals("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void setsAssetTrackAsDefaultRingtone() throws IOException {
        // The service joins folder and item uri, here audio30911 and 01.wav, into the asset path
        // audio30911/01.wav read back below.
        final AudioItem item = new AudioItem("Track 1", null, "01.wav", AudioItem.TrackType.ASSET);
        setAsSound(item, "audio30911", RingtoneManager.TYPE_RINGTONE);

        assertDefaultHolds(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones/",
                read(app.getAssets().open("audio30911/01.wav")));
        final ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("01.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Track 1", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
        assertEquals("Set as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    /** Without a folder the asset path is the item's uri alone; a notification goes to Notifications/. */
    @Test
    public void setsAssetWithoutFolderAsNotificationSound() throws IOException {
        setAsSound(new AudioItem("Track 2", null, "audio30911/02.wav", AudioItem.TrackType.ASSET), null,
                RingtoneManager.TYPE_NOTIFICATION);

        assertDefaultHolds(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                "Notifications/", read(app.getAssets().open("audio30911/02.wav")));
        // Setting one type leaves the others unset, so the ringtone default stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** A remote track is downloaded; this one from a loopback server. */
    @Test
    public void downloadsRemoteTrackAsAlarmSound() throws IOException {
        final byte[] body = read(app.getAssets().open("audio30911/03.wav"));
        // Port 0 lets the system pick a free port, read back when the url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracks/alarm.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/alarm.wav";

        setAsSound(new AudioItem("Remote", null, url, AudioItem.TrackType.REMOTE), "audio30911", RingtoneManager.TYPE_ALARM);

        assertDefaultHolds(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms/", body);
        assertEquals("Set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    /** A missing asset or a download the server refuses: ERROR, an error toast, no default set and no entry left. */
    @Test
    public void unreadableSourceBroadcastsError() throws IOException {
        // A server with no context answers every path with 404, so this url is refused by the
        // server rather than by the network.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        final String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.wav";

        // The asset path becomes audio30911/99.wav, which does not exist.
        setAsSound(new AudioItem("Gone", null, "99.wav", AudioItem.TrackType.ASSET), "audio30911", RingtoneManager.TYPE_RINGTONE);
        assertEquals("com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR", lastBroadcast());
        assertEquals("Unable to set the ringtone.", ShadowToast.getTextOfLatestToast());

        // The toast text follows the type: alarm here, ringtone above.
        setAsSound(new AudioItem("Gone", null, missing, AudioItem.TrackType.REMOTE), null, RingtoneManager.TYPE_ALARM);
        assertEquals("com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR", lastBroadcast());
        assertEquals("Unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Since deletion leaves nulls, an empty list shows that neither failure inserted an entry
        // at all.
        assertTrue(media.rows.isEmpty());
    }
}
