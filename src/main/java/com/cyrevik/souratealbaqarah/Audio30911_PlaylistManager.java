/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread.
 * The static currentPlaylist carries work between requests: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it out. So EXPAND and SAVE depend on an earlier successful LOAD or
 * EXPAND. Every step records a status in a field and in a private SharedPreferences "STATUS" key,
 * which the static is* queries read from other components. Results go out as broadcasts with the
 * DEFAULT category. A CANCEL request is handled on the main thread in onStartCommand, which flags
 * the active loader and expander and stops the service.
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

/**
 * Helper methods to run some long-running operations in the background: loading, saving and expanding of Playlists.
 * 
 * Use broadcasts to communicate with Activities for status updates.
 */
public class Audio30911_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. It is written on the worker thread and read
	 * through the static accessors from elsewhere.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never reset in this class, so it affects every later request handled
	 * by this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status persisted by setStatus; broadcasts read their STATUS extra
	 * from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio30911_PlaylistManager() {
		super("Audio30911_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale, cancelled or failed. The status set here tells
	 * these cases apart, except for cancel, which leaves it unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFileStore();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured against the moment the
				// load started.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Retrieve the loaded playlist if it's OK to do so
				if (!this.loader.isCancelled() && !this.loader.hasError()) {
					// Example: maxAgeMillis 86,400,000 (24 h) and a file stamped 25 h earlier give
					// an age of 90,000,000, so the result is STALE. A timestamp in the future
					// gives a negative age and is also STALE. A maxAgeMillis of 0 or less disables
					// the check.
					final long age = now - this.loader.timestamp;
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						// Playlist is too old, won't retrieve it
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.hasError()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// This catch must stay before the IOException catch because FileNotFoundException
				// is a subclass and would otherwise be unreachable.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = ctx.getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			final String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty filename skips the write and falls through to ERROR_SAVING plus
	 * an error broadcast, and so does an IOException. Only success returns early after
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The store wrapping this playlist becomes the current loader, which onDestroy leaves
			// running while the status is SAVING.
			this.loader = new Playlist.PlaylistFileStore(playlist);
			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				// Broadcast playlist saved event
				final Intent i = new Intent();
				i.setAction("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(i);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the status is on disk before any broadcast that follows.
	 * Listeners calling getStatus then see the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so setStatus must be called before this method.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast error event
		final Intent i = new Intent();
		i.setAction("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			i.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(i);
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * An expansion in progress also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * An expansion in progress also counts as saving, as EXPAND may finish with a save.
	 */
	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Do not interrupt saving tasks
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService delivers intents here one at a time on a single worker thread, so the
		// actions never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

					// Cancellation may come from the CANCEL flag, the loader's state, or an
					// expander left from an earlier EXPAND on this instance.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Broadcast playlist loaded event for the local UI
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only after a successful load;
								// failed loads leave the previous one in place.
								currentPlaylist = playlist;
								i.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(i);
							}
						} else {
							// Broadcast playlist not loaded event
							Intent i = new Intent();
							i.setAction("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells listeners why loading failed: NOT_FOUND, STALE or
							// ERROR_LOADING. If the load was cancelled without error, it is still
							// LOADING.
							i.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", this.status.name());
							i.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(i);
						}
					}
				} else {
					// A missing or empty filename is reported as a loading error without touching
					// any file.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Use the Playlist previously loaded for expansion
				Playlist currentPlaylist = Audio30911_PlaylistManager.getCurrentPlaylist();
				Playlist newPlaylist = null;

				if (currentPlaylist != null) {
					// Compose expanded playlist
					final String playlistId = currentPlaylist.id;
					// Each id must name a string-array resource. The default 0 names none, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");

					// A null filename passes the empty-string test, so the extra alone decides.
					// savePlaylist then turns the null into ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received before expansion starts ends the request without building
					// anything.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						// Load resources for static playlist
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								this.expander.baseUrl = currentPlaylist.baseUrl;
								this.expander.description = currentPlaylist.description;
								this.expander.author = currentPlaylist.author;
								this.expander.imageUrl = currentPlaylist.imageUrl;
								// Builds a new playlist from the four parallel resource arrays and
								// carries over the metadata copied from the current playlist.
								newPlaylist = this.expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}

					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);

							// Broadcast playlist expanded event for the local UI
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the shared playlist means a following SAVE writes the
								// expanded version.
								Audio30911_PlaylistManager.currentPlaylist = newPlaylist;
								i.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								this.sendBroadcast(i);
							}

							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and ends as SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								this.savePlaylist(newPlaylist, filename);
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					// EXPAND without a previously loaded playlist is an error and carries neither
					// a filename nor a playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}

			} else if ("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last LOAD or EXPAND left in the static field.
				this.savePlaylist(Audio30911_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME"));
			} else if ("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, so a CANCEL takes effect while an
	 * earlier request is still running on the worker thread. The super call still passes every
	 * intent, CANCEL included, to the IntentService queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
