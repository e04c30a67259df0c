/*
 * Android service that keeps an in-memory audio cache map, recording for each source URI its local
 * file path, saved flag and download state, and hands slow work to other services: FileDownloader
 * fetches files, AudioCacheSaver writes the map to a named file, and AudioCacheLoader reads one
 * back. Each of those services answers by broadcast, and the three inner receivers turn the
 * answers into map updates and into this service's own AudioCache broadcasts. The loading, saving
 * and pending file names link the steps: switching cache files saves the loaded map first, and the
 * saver's reply then starts loading the pending file. onCreate registers the receivers, and
 * onDestroy removes them, saves the loaded map and drops it.
 */
package com.cyrevik.souratealbaqarah;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Name of the cache file whose map is held now. It stays empty until a LOADED reply arrives,
     * so selectAudio loads at once instead of saving first, and onDestroy saves the map back under
     * this name.
     */
    private String loadedFileName = "";

    /**
     * loadingFileName and savingFileName hold the file handed to the loader or saver that is still
     * running. Replies carrying another name are ignored, and a second request for the same name
     * is dropped. pendingFileName holds the file to load once the current save ends.
     */
    private String loadingFileName, pendingFileName = "", savingFileName;
	private boolean loading, saving;

    /**
     * Store that every AudioCacheStore method below delegates to. It starts as a fresh map, is
     * replaced by the map from a LOADED reply, and is set to null in onDestroy, which is why each
     * delegate checks for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Outside listener set through setListener; it hears each status change after this service has
     * broadcast it.
     */
    private AudioCacheStore.StoreListener listener;
    
    private final Handler handler = new Handler();

    /**
     * These stay null until onCreate registers them, and onDestroy sets them back to null, so each
     * receiver is registered and unregistered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;

    /**
     * From Android 13 (TIRAMISU) the exported flag can be passed, so the receiver is marked not
     * exported; older releases use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole map, parcelled as an AudioCacheMap, to AudioCacheSaver together with the
     * target name. It skips an empty name, a null map, or a name that is already being saved.
     * savingFileName is set before the service starts, so the saver's reply can be matched against
     * it.
     */
    private void saveCacheFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
        	Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			
			saverIntent.putExtra("com.cyrevik.souratealbaqarah.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saverIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FILENAME", fileName);
        	
        	saving = true;
        	savingFileName = fileName;
        	
			startService(saverIntent);
        }
    }

	/**
	 * After onDestroy the delegates fall back to neutral values: an empty item, an empty path,
	 * false or NONE. The setters do nothing.
	 */
	@Override
	public final CacheItem getItem(final String fileName)
	{
		return (cache != null) ? cache.getItem(fileName) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath()
	{
		return (cache != null) ? cache.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(StoreListener storeListener)
	{
		listener = storeListener;
	}

	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setItemStatusWithProgress(String fromUri, int progress,
			CacheItem.CacheState state) {
		if (cache != null) {
			cache.setItemStatusWithProgress(fromUri, progress, state);
		}
	}

	@Override
	public final void setStatus(final String fromUri, final CacheItem.CacheState state)
	{
		if (cache != null) {
			cache.setStatus(fromUri, state);
		}
	}

	@Override
	public final void setPath(final String fromUri, final String path)
	{
		if (cache != null) {
			cache.setPath(fromUri, path);
		}
	}

	@Override
	public final void setSaved(final String fromUri, final boolean saved)
	{
		if (cache != null) {
			cache.setSaved(fromUri, saved);
		}
	}

	/**
	 * Returns true when the file is already cached, which sends an ALREADY_IN_CACHE broadcast, or
	 * when a download has been started. It returns false for a null or empty URI, a missing map,
	 * or no connection. For example, with overwrite false, an available item and its file present
	 * on disk, the status becomes READY and no network is used. If that file has vanished, the
	 * call falls through to a fresh download.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
    	if (cache == null || fromUri == null || fromUri.length() <= 0) {
    		return false;
    	}
			
        // With overwrite true the local check is skipped entirely, so an existing file is
        // downloaded again.
        if (!overwrite && cache.isAvailable(fromUri)) {
        	String path = cache.getPath(fromUri);
    		File file = new File(path);
    		if (file.exists()) {
    			cache.setStatus(fromUri, CacheItem.CacheState.READY);
    			
    			Intent broadcastIntent = new Intent();
    			
				broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Puts the file details into the Intent
				broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.TO_PATH", path);
				broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", autoplay);

				// Broadcasts the Intent
				sendBroadcast(broadcastIntent);
				
	            return true;
    		}
        }

        // The item is marked QUEUED before the downloader starts. The cache directory is created
        // first so the generated path has a folder to land in.
        if (ConnectivityChecker.isConnected()) {
    		cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
    		
    		File cacheDir = new File(cache.getCacheDirPath());
    		cacheDir.mkdirs();
    		
        	// A new path is generated and stored even when overwriting, and the TO_PATH extra
        	// below reads the stored value back.
        	String path = cache.generatePath(fromUri);
        	cache.setPath(fromUri, path);
        	
    		Intent downloaderIntent = new Intent(this, FileDownloader.class);
    		downloaderIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", fromUri);
    		downloaderIntent.putExtra("com.cyrevik.souratealbaqarah.extra.TO_PATH", cache.getPath(fromUri));
    		downloaderIntent.putExtra("com.cyrevik.souratealbaqarah.extra.ACCEPT_HEADER", "audio/*");
    		downloaderIntent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", autoplay);
    		downloaderIntent.putExtra("com.cyrevik.souratealbaqarah.extra.OVERWRITE", overwrite);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
    		downloaderIntent.putStringArrayListExtra("com.cyrevik.souratealbaqarah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
    		
    		startService(downloaderIntent);

    		return true;
        }
        
        return false;
    }
	
	/**
	 * Generic ERROR broadcast with no ERROR_MESSAGE extra. Save and load failures use it, as do
	 * download errors that arrive without a message.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FILE", "");

		// Broadcasts the Intent
		sendBroadcast(broadcastIntent);
	}

    /**
     * The state is sent by its enum name, so a receiver can turn it back with CacheState.valueOf.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState cacheState)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
	    // Puts the status into the Intent
		broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.STATUS", cacheState.name());
		broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FILE", fromUri);

		// Broadcasts the Intent
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public final boolean contains(final String fromUri)
	{
		return (cache != null) ? cache.contains(fromUri) : false;
	}
	
	@Override
	public final boolean isAvailable(final String fromUri)
	{
		return (cache != null) ? cache.isAvailable(fromUri) : false;
	}
	
	@Override
	public final CacheItem.CacheState getStatus(final String fromUri)
	{
		return (cache != null) ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getPath(final String fromUri)
	{
		return (cache != null) ? cache.getPath(fromUri) : "";
	}
	
	@Override
	public final String getFileName(final String fromUri)
	{
		return (cache != null) ? cache.getFileName(fromUri) : "";
	}
	
	@Override
	public final String generatePath(final String fromUri)
	{
		return (cache != null) ? cache.generatePath(fromUri) : "";
	}

	/**
	 * Ignores an empty name, a missing map, or a file that is already loading. loadingFileName is
	 * recorded before the loader starts so the LOADED reply can be matched. A pending request for
	 * this same file is cleared because it is now being served.
	 */
	final void startLoad(final String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null ||
				fileName.equals(loadingFileName)) {
			return;
		}
    	Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FILENAME", fileName);
    	loading = true;
    	loadingFileName = fileName;
		startService(loaderIntent);
		if (fileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}
	
	/**
	 * Three cases. With nothing loaded, the file loads at once. With "a.dat" loaded, selecting
	 * "b.dat" sets pending to "b.dat" and saves "a.dat", and the saver's reply for "a.dat" then
	 * calls startLoad("b.dat"). Selecting "a.dat" again clears any pending switch.
	 */
	public final void selectAudio(final String fileName) {
		if (fileName.length() <= 0) {
			return;
		}
		
		if (loadedFileName == null || loadedFileName.length() == 0) {
			startLoad(fileName);
		}
		else if (!fileName.equals(loadedFileName)) {
			// Save the current cache first; the pending file is loaded once saving ends
			pendingFileName = fileName;
			saveCacheFile(loadedFileName);
		}
		else {
			pendingFileName = "";
		}
	}

	/**
	 * Only an item in DOWNLOADING state makes this send the CANCEL action to FileDownloader; the
	 * downloader's CANCELLED broadcast later sets the item's state.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState cacheItemStatus = cache.getStatus(fromUri);
			
			if (cacheItemStatus == CacheItem.CacheState.QUEUED) {
				
			}
			else if(cacheItemStatus == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.cyrevik.souratealbaqarah.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", fromUri);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Works only with a connection and an available item, and returns false otherwise. It returns
	 * true when the item has no path, when the file is already missing (its state is reset here),
	 * or when deletion has been handed to DeleteFileTask.
	 */
	public final boolean deleteFile(final String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0 ||
				!ConnectivityChecker.isConnected() || !cache.isAvailable(fromUri)) {
			return false;
		}
		
		final String path = cache.getPath(fromUri);
		if (path == null || path.length() <= 0) {
			return true;
		}
		
		File file = new File(path);
		if (file.exists()) {
			// A true return does not mean the file is gone. The outcome arrives in this callback,
			// which sends either a DELETED broadcast or an ERROR broadcast carrying a message with
			// the path.
			new DeleteFileTask(new DeleteFileCallback() {
				
				@Override
				public final void onResult(final boolean deleted)
				{
					if (deleted) {
						// The service's own setters, as cache is null once the service is destroyed.
						setSaved(fromUri, false);
						setStatus(fromUri, CacheItem.CacheState.READY);
						
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCache.broadcast.DELETED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.TO_PATH", path);
						
						// Broadcasts the Intent
						sendBroadcast(broadcastIntent);
					}
					else {
						broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
					}
				}
			}).execute(path);
		}
		else {
			// The file is already missing from disk, so the item is only marked unsaved and READY,
			// and no DELETED broadcast is sent.
			cache.setSaved(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheState.READY);
		}
		
		return true;
	}

	/**
	 * ERROR broadcast that carries a message and the URI it concerns, unlike the no-argument
	 * overload.
	 */
	private void broadcastError(String fromUri, String errorMessage)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FILE", fromUri);

		// Broadcasts the Intent
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Used for both save and load cancellation, so it carries the cache file name rather than a
	 * URI.
	 */
	final void broadcastCancelled(String fileName)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FILENAME", fileName);
		
		// Broadcasts the Intent
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Maps the downloader's broadcasts onto the map and re-broadcasts them under AudioCache
	 * actions. Every branch ignores a URI that the current map does not contain.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// A plain if starts the chain, but each action matches at most one branch, so only one
			// branch runs.
			if ("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String path = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.TO_PATH");
					
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.TO_PATH", path);
					
					// Broadcasts the Intent
					sendBroadcast(broadcastIntent);
				}
			}
			
			if ("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) {
					return;
				}
				String path = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.TO_PATH");
				
				cache.setSaved(fromUri, true);
				cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
				
				// Autoplay is relayed from the downloader's broadcast so that listeners of
				// DOWNLOADED know whether to start playback.
				boolean autoplay = intent.getBooleanExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", false);
				
				Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCache.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.TO_PATH", path);
				broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", autoplay);
				
				// Broadcasts the Intent
				sendBroadcast(broadcastIntent);
			}
			else if ("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) {
					return;
				}
				
				cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
			}
			else if ("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) {
					return;
				}
				
				cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
				
				// A non-empty message from the downloader is forwarded with the URI; otherwise the
				// generic error is sent.
				String errorMessage = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastError(fromUri, errorMessage);
				}
				else {
					broadcastError();
				}
			}
		}
	}

	/**
	 * SAVED, CANCELLED and ERROR all end a save the same way. Replies for another name are
	 * ignored, the saving state is cleared, and any pending file is then loaded. So a switch
	 * started by selectAudio goes ahead even when the save fails or is cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cyrevik.souratealbaqarah.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}
				
				Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCache.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FILENAME", fileName);
				
				// Broadcasts the Intent
				sendBroadcast(broadcastIntent);
				
				// Cleared before startLoad so that a later save under the same name is not blocked
				// by the name check in saveCacheFile.
				saving = false;
				savingFileName = "";
				
				if (pendingFileName != null && pendingFileName.length() > 0) {
					startLoad(pendingFileName);
					pendingFileName = "";
				}
			}
			else if ("com.cyrevik.souratealbaqarah.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}
				
				broadcastCancelled(fileName);
				
				saving = false;
				savingFileName = "";
				
				if (pendingFileName != null && pendingFileName.length() > 0) {
					startLoad(pendingFileName);
					pendingFileName = "";
				}
			}
			else if ("com.cyrevik.souratealbaqarah.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}
				
				broadcastError();
				
				saving = false;
				savingFileName = "";
				
				if (pendingFileName != null && pendingFileName.length() > 0) {
					startLoad(pendingFileName);
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * A matched LOADED reply replaces the whole map, so the new map gets the same forwarding
	 * listener that onCreate put on the first one. CANCELLED and ERROR only broadcast and clear
	 * the loading state; they leave the old map and loadedFileName as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cyrevik.souratealbaqarah.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName)) {
					return;
				}
				
				// Recording the name lets later selectAudio calls compare against it and lets
				// onDestroy save the map back to the right file.
				loadedFileName = fileName;
				cache = (AudioCacheMap) intent.getParcelableExtra("com.cyrevik.souratealbaqarah.extra.AUDIO_CACHE");
				
				if (fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}
				
				cache.setListener(new AudioCacheStore.StoreListener()
				{
					@Override
					public final void onStatusChanged(String fromUri, CacheItem.CacheState cacheState)
					{
						broadcastStatus(fromUri, cacheState);
						
						if (listener != null) {
							listener.onStatusChanged(fromUri, cacheState);
						}
					}
				});
				
				Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction("com.cyrevik.souratealbaqarah.AudioCache.broadcast.LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FILENAME", fileName);
				
				// Broadcasts the Intent
				sendBroadcast(broadcastIntent);
				
				// Cleared only after the LOADED broadcast, so a repeated LOADED reply for this
				// name that arrives before this point would still match.
				loading = false;
				loadingFileName = "";
			}
			else if ("com.cyrevik.souratealbaqarah.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName)) {
					return;
				}
				
				broadcastCancelled(fileName);
				
				loading = false;
				loadingFileName = "";
			}
			else if ("com.cyrevik.souratealbaqarah.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName)) {
					return;
				}
				
				broadcastError();
				
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a ServiceBinder holding this service, so bound clients call download,
		// selectAudio and the store methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate()
	{
		// ConnectivityChecker is given the application context before download or deleteFile can
		// ask whether a connection exists.
		ConnectivityChecker.setContext(getApplicationContext());
		
		// A null map or the shared EMPTY instance is replaced by a fresh map so the setters have
		// somewhere to write.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// Every status change on the map becomes a STATUS_CHANGE broadcast first and then reaches
		// the outside listener, if one is set.
		cache.setListener(new AudioCacheStore.StoreListener()
		{
			@Override
			public final void onStatusChanged(String fromUri, CacheItem.CacheState cacheState)
			{
				broadcastStatus(fromUri, cacheState);
				
				if (listener != null) {
					listener.onStatusChanged(fromUri, cacheState);
				}
			}
		});
		
		if (downloaderReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.DOWNLOADING");
			statusIntentFilter.addAction("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.ERROR");
			
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			
			// Registers the receiver and its intent filters
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, statusIntentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.cyrevik.souratealbaqarah.AudioCacheSaver.broadcast.SAVED");
			statusIntentFilter.addAction("com.cyrevik.souratealbaqarah.AudioCacheSaver.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.cyrevik.souratealbaqarah.AudioCacheSaver.broadcast.ERROR");
			
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			
			// Registers the receiver and its intent filters
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, statusIntentFilter);
				
				// The save and load names are reset once their receivers are registered, so no
				// stale name blocks the first request or matches a reply.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.cyrevik.souratealbaqarah.AudioCacheLoader.broadcast.LOADED");
			statusIntentFilter.addAction("com.cyrevik.souratealbaqarah.AudioCacheLoader.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.cyrevik.souratealbaqarah.AudioCacheLoader.broadcast.ERROR");
			
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			// Registers the receiver and its intent filters
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, statusIntentFilter);
				
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * Receivers are removed first so no late reply touches the map while it is torn down. The save
	 * must come before the map is set to null, or saveCacheFile would skip it. The saver's reply
	 * to this last save is never received, because its receiver is already gone.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFileName means an unfinished save under the same name cannot block
			// the final save below.
			savingFileName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		saveCacheFile(loadedFileName);
		
		if (cache != null) {
			cache.setListener(null);
		}
		
		cache = null;
	}
	
	/**
	 * Each path returns START_NOT_STICKY, so the system does not restart the service after killing
	 * it. For SAVE_CACHE and LOAD_CACHE, a missing or empty FILENAME falls back to the default
	 * cache file name. START only brings the service up.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.cyrevik.souratealbaqarah.AudioCache.action.START")) {
			return Service.START_NOT_STICKY;
		}
		
		if (action.equals("com.cyrevik.souratealbaqarah.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FILENAME");
			
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.cyrevik.souratealbaqarah_cache.dat";
			}
			
			saveCacheFile(fileName);
		}
		else if (action.equals("com.cyrevik.souratealbaqarah.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FILENAME");
			
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.cyrevik.souratealbaqarah_cache.dat";
			}
			
			startLoad(fileName);
		}
		else if (action.equals("com.cyrevik.souratealbaqarah.AudioCache.action.SET_ITEM")) {
		}
		
		else if (action.equals("com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.cyrevik.souratealbaqarah.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", false);
			
			download(fromUri, overwrite, autoplay);
		}
		else if (action.equals("com.cyrevik.souratealbaqarah.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI");
			
			deleteFile(fromUri);
		}
		
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}
}
