/*
 * Each start intent is handled on IntentService's worker thread, one at a time. onHandleIntent
 * reads the extras, and copyToMediaStore opens the track with openTrack and streams it through
 * copy into a new MediaStore row. That row's uri becomes the default sound of the type. An
 * IOException or RuntimeException on the way only makes the outcome a failure, and the toast and
 * broadcast follow either way.
 */
package com.cyrevik.souratealbaqarah;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The screens start it with the extras AUDIO_ITEM,
 * AUDIO_FOLDER and RINGTONE_TYPE (1 ringtone, 2 notification, 4 alarm) once they have checked the storage, the
 * telephony and the permissions. The track (an asset at folder + "/" + uri, or a remote file, which is downloaded) is
 * copied into the shared Ringtones, Notifications or Alarms collection, marked as such and made the default of its
 * type. A short toast tells the user, and the broadcast RINGTONE_SET or ERROR tells the screens.
 */
public class SetRingtoneService extends IntentService {
	private static final String AUDIO_ITEM = "com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		final String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type extra means the ringtone.
		final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		// Without an item or a uri nothing is copied, and the failure toast and ERROR broadcast
		// still go out.
		if (item != null && item.uri != null) {
			try {
				final Uri uri = this.copyToMediaStore(item, folder, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			} catch (final IOException | RuntimeException e) {
				// A SecurityException (no write-settings grant) or a refused insert ends here too.
				e.printStackTrace();
			}
		}
		// The type name fills the placeholder of either message.
		this.showToast(this.getString(set ? R.string.ringtone_set_as : R.string.unable_to_set_sound, this.getTypeName(type)));
		final Intent i = new Intent(set ? RINGTONE_SET : ERROR);
		// Receivers must list the default category in their filter to match this broadcast.
		i.addCategory(Intent.CATEGORY_DEFAULT);
		this.sendBroadcast(i);
	}

	/** The track's bytes: a download for a remote file, else the asset at folder + "/" + uri (the uri alone without a folder). */
	private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
		if (item.isDownloadable()) {
			final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any status other than 200 fails before a body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
			}
			return connection.getInputStream();
		}
		// Example: folder "sounds" and uri "a.mp3" open the asset "sounds/a.mp3".
		return this.getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
	}

	/**
	 * Copies the track into the public folder of its type and returns its MediaStore entry. From API 29 the entry is
	 * inserted first (pending, with a RELATIVE_PATH) and written through the resolver; before, the file is written
	 * under the public folder and its path is inserted.
	 */
	private Uri copyToMediaStore(final AudioItem item, final String folder, final int type) throws IOException {
		// Only types 2 and 4 get their own folder; any other value, ringtone included, goes to
		// Ringtones.
		final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// Example: a uri "dir/track.mp3" gives the display name "track.mp3", which is also the
		// file name before API 29.
		final String name = Uri.parse(item.uri).getLastPathSegment();
		final ContentResolver resolver = this.getContentResolver();
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		// Exactly one of the three flags is true for types 1, 2 and 4; any other type sets none.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// The track is opened before any row or file exists, so a source that fails leaves nothing
		// behind.
		final InputStream in = this.openTrack(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				// A pending row stays hidden from other apps until it is published below.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				final Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
				if (uri == null) {
					throw new IOException("MediaStore refused " + name);
				}
				try {
					// copy closes the output stream itself.
					copy(in, resolver.openOutputStream(uri));
				} catch (final IOException e) {
					// The half-written pending row is removed before the error goes up.
					resolver.delete(uri, null, null);
					throw e;
				}
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				// Clearing IS_PENDING publishes the finished file.
				resolver.update(uri, values, null, null);
				return uri;
			}
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result is ignored; a folder that cannot be made shows up as the FileOutputStream
			// failing.
			dir.mkdirs();
			// A file of the same name in the folder is overwritten.
			final File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			final String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			// An earlier copy of the same file leaves a row for its path; the new row replaces it.
			final Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
			resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
			final Uri uri = resolver.insert(collection, values);
			if (uri == null) {
				throw new IOException("MediaStore refused " + path);
			}
			return uri;
		} finally {
			// The source stream is closed on every path, while each output stream is closed by
			// copy.
			in.close();
		}
	}

	/**
	 * Closes only the output; the caller owns and closes the input.
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	private String getTypeName(final int type) {
		// Uses the same mapping as copyToMediaStore: 2 and 4 get their own names, and everything
		// else is called a ringtone.
		return this.getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
	}

	/** onHandleIntent runs on a worker thread without a looper, so the toast is shown from the main thread. */
	private void showToast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
