/*
 * Runs as an IntentService, so each load intent is handled in turn on a worker thread. It reads
 * the named file whole into memory and parses it with AudioCacheMap.fromJson. It then picks the
 * broadcast action from three outcomes: stopped, parsed or failed.
 */
package com.cyrevik.souratealbaqarah;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app's file FILENAME and broadcasts
 * LOADED with FILENAME and the map (AUDIO_CACHE), or CANCELLED or ERROR with FILENAME. A file that
 * doesn't exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	/** Set when the service is stopped while a load runs; its map is then not handed on. */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FILENAME");
		AudioCacheMap cache = null;

		// A null or empty FILENAME skips reading, which leaves cache null, so the result is ERROR
		// unless the service was stopped.
		if (fileName != null && fileName.length() > 0) {
			try {
				FileInputStream in = openFileInput(fileName);
				try {
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					// Reads in 8192-byte chunks until read returns -1. The text is decoded only
					// once the whole file is in memory, so a multi-byte character split across two
					// chunks stays intact.
					for (int count; (count = in.read(buffer)) > 0; ) {
						text.write(buffer, 0, count);
					}
					cache = AudioCacheMap.fromJson(text.toString("UTF-8"));
				}
				finally {
					in.close();
				}
			}
			catch (FileNotFoundException e) {
				cache = new AudioCacheMap();
			}
			catch (IOException e) {
				// Read and parse failures both leave cache null, which becomes the ERROR broadcast
				// below.
				e.printStackTrace();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent();
		// Cancellation is checked first, so a map that loaded fine is still dropped once onDestroy
		// has run.
		if (cancelled) {
			broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCacheLoader.broadcast.CANCELLED");
		}
		else if (cache != null) {
			broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCacheLoader.broadcast.LOADED");
			broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.AUDIO_CACHE", cache);
		}
		else {
			broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCacheLoader.broadcast.ERROR");
		}
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME is echoed on every outcome, even when it is null, so a receiver can tell which
		// load the broadcast answers.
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
