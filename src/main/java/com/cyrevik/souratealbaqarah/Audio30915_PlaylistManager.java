/*
 * Handles load, expand and save requests for a playlist as an IntentService, so onHandleIntent
 * runs queued intents one at a time on a worker thread, while onStartCommand and onDestroy run on
 * the main thread. LOAD and EXPAND replace the static currentPlaylist on success, and EXPAND and
 * SAVE read it. This is why those actions need a load first. Each step calls setStatus, which
 * writes the status to the instance field and also to SharedPreferences. The static getStatus
 * helpers read the preferences copy, so callers need no service instance. Cancellation is passed
 * across threads through volatile fields: cancelled, playlistFile and playlistExpander.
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

/*******************************
 ** Overview:				Service for managing background playlist operations (load, expand, save); 
 ** 						use startService() to communicate with the service. Actions follow;
 ** 						results are broadcast back via Intents
 ** 
 ** 						A copy of the current playlist is kept here;
 ** 						setCurrentPlaylist(Playlist) updates the shared copy from a client
 *******************************/

public class Audio30915_PlaylistManager extends IntentService {
	
	// parameters sent TO the service
	public static final String ACTION_LOAD = "com.cyrevik.souratealbaqarah.Audio30915.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.cyrevik.souratealbaqarah.Audio30915.PlaylistManager.action.EXPAND"; // must be loaded first
	public static final String ACTION_SAVE = "com.cyrevik.souratealbaqarah.Audio30915.PlaylistManager.action.SAVE"; // must be loaded first
	public static final String ACTION_CANCEL = "com.cyrevik.souratealbaqarah.Audio30915.PlaylistManager.action.CANCEL"; // stops the service
	public static final String EXTRA_FILENAME = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PRF_NAME = "com.cyrevik.souratealbaqarah.Audio30915.PlaylistManager";
	
	// statuses returned BY the service
	public static final String EXTRA_PLAYLIST_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cyrevik.souratealbaqarah.Audio30915.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrevik.souratealbaqarah.Audio30915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrevik.souratealbaqarah.Audio30915.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cyrevik.souratealbaqarah.Audio30915.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.cyrevik.souratealbaqarah.Audio30915.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS";
	
	public Audio30915_PlaylistManager() {
		super("Audio30915_PlaylistManager");
	}
	
	// the current playlist is stored here
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The in-memory status, read by broadcastError for EXTRA_STATUS and by onDestroy. The
	 * persisted copy that getStatus reads is written alongside it in setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PRF_NAME,
				Context.MODE_PRIVATE);
		// With no stored STATUS key, for example before any request has run, the result stays
		// UNKNOWN.
		if (prefs != null && prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PRF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus result = getStatus(context);
		// EXPANDING counts as both loading and saving, because an expand intent can end in
		// savePlaylist when EXTRA_SAVE_AFTER_EXPANDING is set.
		return (result == PlaylistStatus.LOADING  || result == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus result = getStatus(context);
		return (result == PlaylistStatus.SAVING  || result == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Written from the main thread in onStartCommand and read by the worker thread in
	 * onHandleIntent, so volatile is needed for visibility. Only ever set to true, which means a
	 * cancel affects everything this instance handles afterwards.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Replaced by each load or save so that onStartCommand and onDestroy can mark the transfer
	 * that is currently running as CANCELLED.
	 */
	private volatile Playlist.PlaylistFileStore playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Reads the instance status. While savePlaylist has it at SAVING, the file store is left
		// to finish writing, and only the expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// unless currently in 'write mode', tell current 'file transfer'
			//   object/thread (if defined) to stop executing
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			// tell expander to stop if currently running
			playlistExpander.cancel();
		
		super.onDestroy();
	}
			
	/**
	 * Returns null when the file is missing, stale, cancelled, failed or unreadable. Cancel
	 * leaves the status as it was. A max age of 0 or less disables the age check. A
	 * negative age (modified in the future) counts as stale. Example: max 86400000 and a file
	 * written 90000000 ms ago gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistFileAgeMillisecs) {
		Playlist playlist = null;
		
		// Assigned to the field before load starts, so a cancel arriving during the load can reach
		// this store.
		playlistFile = new Playlist.PlaylistFileStore();
		long thisTime;
		long fileAge;
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the time the load itself takes is not
				// added to the file's computed age.
				thisTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					fileAge = thisTime - playlistFile.timestamp;
					if (maxPlaylistFileAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxPlaylistFileAgeMillisecs)) {
						// file exists, and it's not too old
						playlist = playlistFile.getPlaylist(Audio30915_PlaylistManager.this);
						// The reached states are FRESH, STALE or ERROR_LOADING, or NOT_FOUND from
						// the catch. The LOAD branch sends the name of the reached state in its
						// NOT_LOADED broadcast.
						setStatus(PlaylistStatus.FRESH);
					} else {
						// file exists but it is too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasError()) {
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
	
	/**
	 * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status moves SAVING to SAVED, and PLAYLIST_SAVED is sent with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// A new store replaces the field. Together with the SAVING status, this makes onDestroy
		// leave this write running.
		playlistFile = new Playlist.PlaylistFileStore(playlist);			
		if (playlistFile == null)
			return;
		
		try {
			playlistFile.save(Audio30915_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status the caller set just before calling, for example
		// CANCELLED_LOADING or ERROR_SAVING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);	
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validating the filename, so even an empty filename passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 hours.
				final long maxPlaylistFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxPlaylistFileAgeMillisecs);
					// Cancellation can come from the shared flag, from the file store marked in
					// onStartCommand or onDestroy, or from an expander left over from an earlier
					// EXPAND. Any of these turns the result into CANCELLED_LOADING.
					if (!cancelled 
						&& (playlistFile == null || !playlistFile.isCancelled()) 
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						// loading or expanding wasn't cancelled by a separate lifecycle item
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							// trouble opening playlist file
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								// file found and opened successfully
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so a receiver that calls
								// getCurrentPlaylist on LOADED gets the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken as a local snapshot so that a concurrent setCurrentPlaylist cannot change
				// the source partway through expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expansion. A missing (null)
					// filename does not, so the later savePlaylist call reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field so that a cancel from onStartCommand or
								// onDestroy can stop expand while it runs.
								playlistExpander = new Playlist.PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.title
										);
								if (playlistExpander != null) {
									// set parameters that PlaylistExpander.class uses when expanding playlists
									String[] files = resources.getStringArray(fileResId);
									String[] trackTitles = resources.getStringArray(trackTitlesResId);
									String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
									String[] trackTypeNames = resources.getStringArray(trackTrackTypesResId);
									// The expanded playlist takes its formats, filename template
									// and track type from the loaded source playlist. The
									// per-track data comes from the four string-array resources
									// named in the intent.
									playlistExpander.urlFormat = sourcePlaylist.urlFormat;
									playlistExpander.titleFormat = sourcePlaylist.titleFormat;
									playlistExpander.filenameTemplate = sourcePlaylist.filenameTemplate;
									playlistExpander.trackType = sourcePlaylist.trackType;
									playlist = playlistExpander.expand(
											files,
											trackTitles,
											trackDescriptions,
											trackTypeNames)
											.build();
								}
							}
						}
					}
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if expand returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcastIntent = new Intent();
						// file found and expanded successfully
						if (playlist != null) {
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, as in LOAD. The
							// optional save that follows moves the status on from EXPANDED to
							// SAVED or ERROR_SAVING.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING when currentPlaylist is
				// null because nothing has been loaded yet.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int  onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued. Handling CANCEL
			// here lets it reach work that is already blocking the worker thread.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// cancel the current load, expand, or save process that is running
				//   (this service allows one at a time)
				cancelled = true;
				if (playlistFile != null)
					// tell playlistFile to stop if currently running
					playlistFile.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
				if (playlistExpander != null)
					// tell playlistExpander to stop if currently running
					playlistExpander.cancel();
				// Stopping leads to onDestroy, which cancels the file store and the expander again
				// unless a save is in progress.
				stopSelf();	// ends this service
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
