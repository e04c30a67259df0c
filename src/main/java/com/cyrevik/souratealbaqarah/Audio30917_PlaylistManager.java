/*
 * Loads, expands and saves a Playlist on the IntentService worker thread in answer to LOAD, EXPAND
 * and SAVE actions, and reports each outcome as a broadcast. Every step records a PlaylistStatus
 * both in a field and in private shared preferences under "STATUS", so the static helpers can read
 * progress from any context without a service instance. The loaded or expanded playlist goes into
 * a static field, so EXPAND and SAVE work on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there. CANCEL is handled in onStartCommand on the main thread, and the
 * worker checks those flags after each stage.
 */
package com.cyrevik.souratealbaqarah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30917_PlaylistManager extends IntentService
{
	/**
	 * Replaced by each load and each save; volatile because onStartCommand and onDestroy read it
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance and is shared with the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; broadcasts read this field, not the stored
	 * preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL in onStartCommand and never reset here, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio30917_PlaylistManager()
	{
		super("Audio30917_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return (null != currentPlaylist) ? currentPlaylist : null;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, and also when the store ends
	 * cancelled or failed. A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxLoadAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileStore();
		if (null != loader)
		{
			try
			{
				// A timestamp later than this time gives a negative age, which counts as stale.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasError())
				{
					if (loader.hasError())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					final long age = (now - loader.timestamp);
					// A maxLoadAgeMillis of zero or less turns the age check off. Example: max one
					// day (86,400,000 ms) and a timestamp 90,000,000 ms ago gives an age above the
					// maximum, so STALE.
					if (maxLoadAgeMillis > 0l && (age < 0l || age > maxLoadAgeMillis))
					{
						// Too old.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// FRESH is set only after getPlaylist returns. An IOException from it
						// gives ERROR_LOADING instead.
						playlist = loader.getPlaylist(this);
						
						// success
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException exNF)
			{
				// Caught before IOException because it is a subclass, so a missing file gets
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet; stored values come from setStatus via
	 * name(), so valueOf maps them back to constants.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = cw.getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return (status);
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(final ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so callers of either check see an expand as
	 * busy.
	 */
	static boolean isLoading(final ContextWrapper cw)
	{
		boolean loading = false;
		final PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			loading = true;
		}
		return (loading);
	}
	
	static boolean isSaving(final ContextWrapper cw)
	{
		boolean saving= false;
		final PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			saving = true;
		}
		return (saving);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is not interrupted on destroy; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// Signal the loader thread to cancel loading.
			if (null != loader && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
			}
		}
		if (null != expander && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if ("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE extra the limit is one day.
				final long maxLoadAgeMillis = intent.getLongExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (null != filename && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxLoadAgeMillis);
					
					// Cancellation is checked after the load ends, so a cancel that arrives
					// mid-load discards even a playlist that did load. A cancelled expander left
					// from an earlier EXPAND in this instance also turns this LOAD into
					// CANCELLED_LOADING.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist)
					{
						if (null != playlist)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// notify that the playlist was not loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename skips loading; the error broadcast then carries the
					// filename only if it is non-null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				if (null == playlist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Taken before playlist is replaced by the expanded one, so the error
					// broadcasts below still name the original id.
					final String playlistId = playlist.id;
					// The four resource ids default to 0, and each is passed to getStringArray, so
					// all four extras must name real string arrays.
					final int filesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A missing filename still reads the flag,
					// and savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename)) ? intent.getBooleanExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (null != playlist)
					{
						android.content.res.Resources res = getResources();
						if (null != res)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (null != expander)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.baseUrl = playlist.baseUrl;
								expander.description = playlist.description;
								expander.title = playlist.title;
								expander.author = playlist.author;
								// The four arrays are passed together, and the metadata copied
								// above carries title, author, description and base URL from the
								// current playlist into the built one.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					
					// Checked after expansion returns, so a cancel during expand drops the result
					// without replacing currentPlaylist.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != playlist)
					{
						// EXPANDED is set and broadcast before any save; savePlaylist then moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (null != playlist)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpand)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.action.SAVE".equals(action))
			{
				// Set before savePlaylist checks its inputs, so a null playlist or filename moves
				// it straight on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns another component reading the preference
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final android.content.SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			final android.content.SharedPreferences.Editor edit = prefs.edit();
			if (null != edit)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
		{
			broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId)
		{
			broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
		// busy with an earlier intent on the worker thread, so cancellation takes effect without
		// waiting in the queue.
		if (null != intent && "com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (null != loader)
			{
				// Marks the current store, whether from a load or a save, as cancelled; the worker
				// sees this through isCancelled after load returns.
				loader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
			}
			if (null != expander)
			{
				expander.cancel();
			}
			stopSelf();
		}

		// Every intent, CANCEL included, is still queued, so CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Invalid input sends an error broadcast without touching any file.
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the load store, so a later CANCEL or onDestroy acts on this save store
			// instead; onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistFileStore(playlist);
			if (null != loader)
			{
				try
				{
					loader.save(this, filename);
					// SAVED is set only after save returns without an IOException; any IOException
					// gives ERROR_SAVING and an error broadcast instead.
					setStatus(PlaylistStatus.SAVED);
					
					// notify app that it has been saved.
					final Intent broadcast = new Intent();
					broadcast.setAction("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
				catch (IOException ioE)
				{
					ioE.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
