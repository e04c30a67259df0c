/*
 * Declares the audio cache kept per track uri. Callers record each entry's path, progress, saved
 * flag and state through the setters and read them back through the getters, which answer an
 * unknown uri with empty values rather than null. One StoreListener is told of status changes.
 * generatePath gives the path a download of a uri is written to.
 */
package com.cyrevik.souratealbaqarah;

/**
 * The audio cache: one CacheItem per track uri, with the path of its file under the cache
 * directory. AudioCacheMap holds the entries; AudioCacheService hands every call on to its map.
 */
public interface AudioCacheStore
{
	/** Told of every status change, so AudioCacheService can broadcast it. */
	interface StoreListener
	{
		/**
		 * Gets the uri whose entry changed and the state it now has.
		 */
		void onStatusChanged(String fromUri, CacheItem.CacheState cacheState);
	}

	/** The entry of fromUri, or CacheItem.empty() when there is none. */
	CacheItem getItem(String fromUri);

	/** The folder the downloads go to; named so as not to clash with Context.getCacheDir(). */
	String getCacheDirPath();

	void setListener(StoreListener storeListener);

	/**
	 * Progress alone; the state and the listener are not named in this call.
	 */
	void setProgress(String fromUri, int progress);

	/**
	 * Sets the progress and the state of one entry in a single call.
	 */
	void setItemStatusWithProgress(String fromUri, int progress, CacheItem.CacheState state);

	/** Adds the entry when it is missing, and tells the listener when its state changes. */
	void setStatus(String fromUri, CacheItem.CacheState state);

	void setPath(String fromUri, String path);

	/**
	 * The saved flag is what isAvailable checks, together with the entry existing.
	 */
	void setSaved(String fromUri, boolean saved);

	boolean contains(String fromUri);

	/** True when the entry exists and its file was saved. */
	boolean isAvailable(String fromUri);

	/** NONE when there is no entry. */
	CacheItem.CacheState getStatus(String fromUri);

	/** Never null: "" when there is no entry or path. */
	String getPath(String fromUri);

	/** The name of the entry's file, "" when it has no path. */
	String getFileName(String fromUri);

	/** A path under getCacheDirPath() that is the same for the same uri. */
	String generatePath(String fromUri);
}
