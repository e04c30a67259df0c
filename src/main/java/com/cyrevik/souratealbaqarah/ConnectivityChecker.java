/*
 * Answers network and storage questions from a static application context. setContext must come
 * first: until then every network check gives false and getCacheDir gives null. The connection
 * checks read the active network from ConnectivityManager on each call, so their answers follow
 * the current connection.
 */
package com.cyrevik.souratealbaqarah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * The network and storage checks that the cache and the screens' cache tasks make. They take no
 * Context: AudioCacheService hands over the application context when it is created.
 */
public final class ConnectivityChecker
{
	/**
	 * The application context, not an Activity, so holding it statically outlives no screen.
	 */
	private static Context context;

	private ConnectivityChecker()
	{
	}

	static void setContext(final Context appContext)
	{
		context = appContext;
	}

	private static NetworkInfo getActiveNetwork()
	{
		// Before setContext there is no network to report, so the checks give false.
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (manager != null) ? manager.getActiveNetworkInfo() : null;
	}

	/** True when a network connection is up. */
	public static boolean isConnected()
	{
		NetworkInfo network = getActiveNetwork();
		return network != null && network.isConnected();
	}

	/** True when the connection that is up is Wi-Fi. */
	public static boolean isOnWifi()
	{
		NetworkInfo network = getActiveNetwork();
		// A connected mobile network gives false here but true from isConnected.
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** True when the shared storage that holds the cache directory is mounted. */
	public static boolean isStorageAvailable()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The folder on the shared storage that the cached audio files go to, null before setContext. */
	static File getCacheDir()
	{
		// getExternalCacheDir returns null when shared storage is unavailable; the "audio"
		// subfolder is then not formed either.
		File dir = (context != null) ? context.getExternalCacheDir() : null;
		return (dir != null) ? new File(dir, "audio") : null;
	}
}
