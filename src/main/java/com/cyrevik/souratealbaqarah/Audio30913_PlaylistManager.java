/*
 * Runs playlist work on a background worker. Each intent action handled in onHandleIntent either
 * loads a stored playlist file, expands the current playlist from string-array resources, or saves
 * the current playlist to a file. Results go out as broadcasts carrying the filename or playlist
 * id. A loaded or expanded playlist is kept in a static field that other code reads through
 * getCurrentPlaylist. Every status change is written both to a volatile field and to shared
 * preferences, so components can poll it through the static helpers. A cancel intent is caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after its calls
 * return.
 */
package com.cyrevik.souratealbaqarah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30913_PlaylistManager extends IntentService {
	
	/*
	 * This IntentService is used to asynchronously load and expand playlists. It can also save
	 * an expanded playlist back to storage.
	 */

	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by onStartCommand when a cancel intent arrives; the load path checks it after
	 * loading and the expand path checks it before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last stored under KEY_STATUS; broadcastError and the not-loaded broadcast
	 * copy its name into EXTRA_STATUS, so it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Outgoing broadcasts all carry CATEGORY_DEFAULT, so receivers filter on these actions with
	 * that category.
	 */
	static final String BROADCAST_ERROR = "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_LOAD = "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.action.SAVE";
	/**
	 * Package-visible so other components can send it; onStartCommand acts on it before it reaches
	 * the worker queue.
	 */
	static final String ACTION_CANCEL = "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.action.CANCEL";
	
	// Extras used for intent actions/broadcasts
	private static final String EXTRA_FILENAME = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A zero or negative value turns off the staleness check in loadPlaylist and accepts a file of
	 * any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Set default expiry (=Stale) time for file containing list of audio files (1 day)
	static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Shared by the instance setter and the static getters, so the status can be read from any
	 * ContextWrapper without a service instance.
	 */
	static final String PREFS_NAME = "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * The name passed to super is used for the IntentService worker thread; the no-argument
	 * constructor lets the platform create the service.
	 */
	public Audio30913_PlaylistManager() {
		super("Audio30913_PlaylistManager");
	}

	/**
	 * The static field outlives this service instance and lives as long as the process does, so
	 * activities read results here after a broadcast.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh.
	 * Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. A silent cancel leaves the caller's
	 * LOADING status in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFileStore();
		if (playlistLoader != null) {
			try {
				// The start time is taken before load, so age is measured from when loading began,
				// not from when it ended.
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// For example, with the default maximum age of 86,400,000 ms, a file stamped
					// 25 hours earlier gives an age of 90,000,000, which exceeds the maximum, so
					// the status is STALE and null is returned. A stamp later than startTime gives
					// a negative age, which is also treated as stale.
					long age = startTime - playlistLoader.timestamp;
					if ((maxAgeMillisecs > 0L) && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			val = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return val;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise the method falls through to
	 * ERROR_SAVING and an error broadcast without touching storage. On success it returns early,
	 * so the error path runs only on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFileStore(playlist);
			if (playlistLoader == null) {
				return;
			}
			// attempt to save the playlist and update status as appropriate
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// if unsuccessful, change the status accordingly and send an error broadcast
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, value.name());
				// commit writes synchronously, so the new status is on disk before any broadcast
				// that follows, and receivers calling getStatus see it.
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because the STATUS extra is taken from the current field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component and still report the last state after the service is gone.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone, so only a pending or running load is marked cancelled
		// here.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();			
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one intent at a time in the order
		// they were queued.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing filename goes
				// LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);
							response.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(response);
						}
					} else {
						Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason (STALE, NOT_FOUND, ERROR_LOADING).
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(response);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist sourcePlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving can be requested without a
					// filename; savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is built from the source playlist's id and title, with
							// its other metadata copied, then fills tracks from the four parallel
							// resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.source = sourcePlaylist.source;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The cancel check comes after expand returns, so a cancel sent during
					// expansion discards the result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(response);
						}
						// The save follows the expanded broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so a load must have
					// succeeded first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently held statically; if none is held,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * busy instead of waiting in the queue. stopSelf without an id stops the service even with
	 * intents still queued, which leads to onDestroy. The cancel intent is still passed to super
	 * and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
