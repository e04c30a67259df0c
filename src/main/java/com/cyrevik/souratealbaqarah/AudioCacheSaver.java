/*
 * Runs as an IntentService, handling one save intent at a time on a worker thread. It serialises
 * the map with toJson and writes it to FILENAME.tmp in the app's files dir. It renames that file
 * over the real one only if the service has not been stopped in the meantime.
 */
package com.cyrevik.souratealbaqarah;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService sends (AUDIO_CACHE) as JSON to the app's file
 * FILENAME, then broadcasts SAVED, CANCELLED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	/** Set when the service is stopped while a save runs; the file is then left as it was. */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.cyrevik.souratealbaqarah.extra.AUDIO_CACHE");
		String action = "com.cyrevik.souratealbaqarah.AudioCacheSaver.broadcast.ERROR";

		// Without a filename or a map nothing is written, and the ERROR broadcast goes out.
		if (fileName != null && fileName.length() > 0 && cache != null) {
			// The text goes to a temporary file first, so a failed or cancelled save keeps the
			// last good file.
			File file = new File(getFilesDir(), fileName);
			File tempFile = new File(getFilesDir(), fileName + ".tmp");
			try {
				FileOutputStream out = new FileOutputStream(tempFile);
				try {
					out.write(cache.toJson().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
				if (cancelled) {
					action = "com.cyrevik.souratealbaqarah.AudioCacheSaver.broadcast.CANCELLED";
				}
				else if (tempFile.renameTo(file)) {
					action = "com.cyrevik.souratealbaqarah.AudioCacheSaver.broadcast.SAVED";
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs on every path. After a successful rename the temp file no longer exists;
			// otherwise this removes the leftover partial or cancelled write.
			tempFile.delete();
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME is sent back with every outcome so the sender can match the reply to its
		// request.
		broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
