/*
 * Keeps per-uri cache state in an insertion-ordered map guarded by the object's lock. Setters
 * create an entry on first use, while getters fall back to CacheItem.empty() without adding one.
 * As a result, contains is true only after some setter has run for that uri. Status changes are
 * reported to the StoreListener.
 */
package com.cyrevik.souratealbaqarah;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by track uri. It travels as a parcel to AudioCacheSaver and back from
 * AudioCacheLoader, which store it as JSON; its listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	/**
	 * A single shared instance; any setter called on it adds entries that every holder of EMPTY
	 * then sees.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps first-use order, and every writer and reader walks that order, so a
	 * round trip preserves it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StoreListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Not synchronized itself: it is called only from synchronized methods or on a new map that no
	 * other thread holds yet.
	 */
	private CacheItem obtain(final String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem(fromUri);
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(final String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath()
	{
		File dir = ConnectivityChecker.getCacheDir();
		return (dir != null) ? dir.getPath() : "";
	}

	@Override
	public synchronized void setListener(final StoreListener storeListener)
	{
		listener = storeListener;
	}

	@Override
	public synchronized void setProgress(final String fromUri, final int progress)
	{
		obtain(fromUri).progress = progress;
	}

	@Override
	public synchronized void setItemStatusWithProgress(final String fromUri, final int progress, final CacheItem.CacheState state)
	{
		obtain(fromUri).progress = progress;
		setStatus(fromUri, state);
	}

	@Override
	public synchronized void setStatus(final String fromUri, final CacheItem.CacheState state)
	{
		CacheItem item = obtain(fromUri);
		// The listener hears only real changes and is called while this object's lock is held, so
		// setting the same state twice notifies once.
		if (item.state != state) {
			item.state = state;
			if (listener != null) {
				listener.onStatusChanged(fromUri, state);
			}
		}
	}

	@Override
	public synchronized void setPath(final String fromUri, final String path)
	{
		// A null path is stored as an empty string.
		obtain(fromUri).path = (path != null) ? path : "";
	}

	@Override
	public synchronized void setSaved(final String fromUri, final boolean saved)
	{
		obtain(fromUri).saved = saved;
	}

	@Override
	public synchronized boolean contains(final String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isAvailable(final String fromUri)
	{
		// Reads through getItem, so an unknown uri gives the empty item's saved flag and adds no
		// entry.
		return getItem(fromUri).saved;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(final String fromUri)
	{
		return getItem(fromUri).state;
	}

	@Override
	public synchronized String getPath(final String fromUri)
	{
		return getItem(fromUri).path;
	}

	@Override
	public String getFileName(final String fromUri)
	{
		return new File(getPath(fromUri)).getName();
	}

	/** The uri's last segment behind its hash, so two tracks of the same name get two files. */
	@Override
	public String generatePath(final String fromUri)
	{
		// getLastPathSegment is null for a uri with no path, which falls back to the name audio.
		// Every character other than a letter, digit, underscore, dot or hyphen becomes an
		// underscore.
		String name = Uri.parse(fromUri).getLastPathSegment();
		name = (name != null) ? name.replaceAll("[^\\w.-]", "_") : "audio";
		// Integer.toHexString prints a negative hash as eight hex digits with no sign. For
		// example, a uri whose last segment is 'track 1.mp3' becomes the cache dir, then the hash
		// in hex, then '_track_1.mp3'.
		return new File(getCacheDirPath(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
	}

	/** The entries as the JSON text that AudioCacheSaver writes. */
	synchronized String toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (CacheItem item : items.values()) {
			JSONObject object = new JSONObject();
			object.put("uri", item.uri);
			object.put("path", item.path);
			object.put("progress", item.progress);
			object.put("state", item.state.name());
			object.put("saved", item.saved);
			array.put(object);
		}
		return new JSONObject().put("items", array).toString();
	}

	/** The map that AudioCacheLoader reads back from toJson's text. */
	static AudioCacheMap fromJson(final String json) throws JSONException
	{
		AudioCacheMap map = new AudioCacheMap();
		JSONArray array = new JSONObject(json).getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			// Goes through obtain, so a uri listed twice ends as one entry holding the later
			// values. A missing key or a wrongly typed value throws JSONException.
			CacheItem item = map.obtain(object.getString("uri"));
			item.path = object.getString("path");
			item.progress = object.getInt("progress");
			item.state = CacheItem.CacheState.valueOf(object.getString("state"));
			item.saved = object.getBoolean("saved");
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(final Parcel dest, final int flags)
	{
		// The count comes first, then each entry's five fields in this exact order.
		// createFromParcel reads them back in the same order, so the two must change together.
		dest.writeInt(items.size());
		for (CacheItem item : items.values()) {
			dest.writeString(item.uri);
			dest.writeString(item.path);
			dest.writeInt(item.progress);
			dest.writeString(item.state.name());
			dest.writeInt(item.saved ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(final Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.obtain(in.readString());
				item.path = in.readString();
				item.progress = in.readInt();
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.saved = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
