/*
 * Holds the mutable record of one track in the audio cache, with public fields that the store
 * reads and writes in place. empty() supplies a single shared record for uris that have no entry.
 */
package com.cyrevik.souratealbaqarah;

/**
 * The cache entry of one track: where its file is, whether the file was saved, its cache and
 * playback state and the playback position to resume from.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * One instance shared by every lookup that misses; its uri is "".
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	public String uri;
	/**
	 * Starts as "", never null, matching the AudioCacheStore getters.
	 */
	public String path = "";
	public int progress;
	public CacheState state = CacheState.NONE;
	public boolean saved;

	public CacheItem(final String uri)
	{
		this.uri = uri;
	}

	/** The item returned for a uri that has no entry. */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
