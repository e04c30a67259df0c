/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping the
 * current playlist in a static field that callers read and write through the static accessors.
 * Progress is kept as a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is… helpers. For each action,
 * onHandleIntent sets a status, does the work through Playlist.PlaylistFileStore or
 * Playlist.PlaylistExpander, then reports the outcome with a broadcast carrying filename, playlist
 * id or status extras. A CANCEL intent is handled in onStartCommand before it is queued, and
 * onHandleIntent checks the resulting flags after the work finishes.
 */
package com.cyrevik.souratealbaqarah;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30921_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; it mirrors the last value updateStatus wrote to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileStore fileStore;
	/**
	 * Static, so it outlives each service instance; onHandleIntent replaces it only after a
	 * successful load or expand.
	 */
	private static Playlist loadedPlaylist = null;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audio30921_PlaylistManager() {
		super("Audio30921_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load finished without cancellation or error and the file's
	 * age is within maxlifetime; a maxlifetime of zero or less disables the age check. For
	 * example, with maxlifetime 86,400,000 ms and a file saved two hours ago, lifetime is
	 * 7,200,000 and the status becomes FRESH. A timestamp in the future gives a negative lifetime
	 * and STALE. A cancelled load returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxlifetime) {
		Playlist playlist = null;

		fileStore = new Playlist.PlaylistFileStore();
		if(fileStore != null) {
			try {
				// Taken before the load so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if(!fileStore.isCancelled() && !fileStore.hasError()) {
					long lifetime = now - fileStore.timestamp;
					if(maxlifetime <= 0 || (lifetime >= 0 && lifetime <= maxlifetime)) {
						playlist = fileStore.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else
						updateStatus(PlaylistStatus.STALE);
				} else if(fileStore.hasError()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status another component last committed; returns UNKNOWN when none has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus statusFound = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				statusFound = PlaylistStatus.valueOf(statusName);
			}
		}
		return statusFound;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Null or empty input is reported as ERROR_SAVING. Otherwise the status moves SAVING to SAVED
	 * and PLAYLIST_SAVED is broadcast, or it moves to ERROR_SAVING with an error broadcast when
	 * the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
			
		/* if everything ok so far, save the playlist */
		fileStore = new Playlist.PlaylistFileStore(playlist);
		if(fileStore == null) {
			return;
		}
			
		try {
			fileStore.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);		
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * commit writes synchronously, so the new status is on disk before any broadcast that follows
	 * it, and readStatus in a receiver sees the same value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the field, so callers must call updateStatus before this
	 * method for the broadcast to carry the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", status.name());		
		if(filename != null)
			broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);		
		if(playlistId != null)
			broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", playlistId);		
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper caller) {
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled
		// instead.
		if(status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
			fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD reads the playlist from a file, rejecting it when older than MAX_AGE_MILLISECS,
			// which defaults to one day.
			if ("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager.action.LOAD".equals(action)) {
				// handle ACTION_LOAD
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
				final long defaultLifetime = DateUtils.DAY_IN_MILLIS; // 1 day
				final long lifetime = intent.getLongExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultLifetime);

				if(filename != null && !"".equals(filename)) {
					/* if everything ok so far, do the actual work */
					Playlist playlist = loadPlaylist(filename, lifetime);
					/* now that we have loaded the saved playlist, clean up */
					if(cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						/* now that the playlist has actually been loaded, update the in-memory copy */
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);		
							sendBroadcast(broadcast);
						}
					} else {
						/* failed to load: send a broadcast with the current status */
						Intent broadcast = new Intent();
						// The STATUS extra tells receivers why nothing was loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						broadcast.setAction("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", status.name());		
						broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);		
						sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename is treated as a load error without touching any
					// file.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager.action.EXPAND".equals(action)) {
				// handle ACTION_EXPAND
				updateStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy means a LOAD or setLoadedPlaylist that changes the static
				// field during expansion does not affect this run.
				Playlist inputPlaylist = loadedPlaylist;	// handle so that only the snapshot version of the playlist is expanded
				if(inputPlaylist != null) {
					String playlistId = inputPlaylist.id;
					final int defaultResId = 0;
					// Each of the four array resources defaults to id 0 when its extra is absent.
					final int filesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID", defaultResId);
					final int titlesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID", defaultResId);
					final int descriptionsResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultResId);
					final int trackTypesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultResId);
					final String filename = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename still passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;

					// Last check before the expansion starts, so a CANCEL already received skips
					// the work entirely.
					if(cancelled) {	// last chance
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if(inputPlaylist != null) {
						/* if everything ok so far, do the actual work */
						Resources resources = getResources();
						if(resources != null) {
							// The expander gets the snapshot's id, title and metadata, and builds
							// tracks from the four arrays, passed in the order files, titles,
							// descriptions, track types.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if(expander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								expander.description = inputPlaylist.description;
								expander.language = inputPlaylist.language;
								expander.author = inputPlaylist.author;
								expander.source = inputPlaylist.source;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					/* now that we have loaded the playlist, clean up */
					if(expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						/* now that the playlist has actually been loaded, update the in-memory copy */
						updateStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);		
							sendBroadcast(broadcast);
							// Saving moves the status on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING, with its own broadcast.
							if(saveAfterExpanding) {
								this.savePlaylist(playlist, filename);
							}
						}
					} else {
						/* expansion failed: set status and send a broadcast */
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing has been loaded or expanded yet, so there is no playlist id to
					// report.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager.action.SAVE".equals(action)) {
				// handle ACTION_SAVE
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is currently held in the static field.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager.action.CANCEL".equals(action)) {
				// don't handle this action here, service should be dead by now
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches work already
	 * running on the worker thread. It sets the flag and marks the file store and expander
	 * cancelled before stopping the service. The intent is still passed to super and queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if ("com.cyrevik.souratealbaqarah.Audio30921.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(fileStore != null)
					fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
