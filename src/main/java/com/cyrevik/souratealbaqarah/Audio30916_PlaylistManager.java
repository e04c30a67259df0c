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
 * Service that loads, expands and saves the playlist on a background thread and
 * reports the results through broadcasts.
 */
public class Audio30916_PlaylistManager
  extends IntentService
{
  /**
   * The worker thread name is the class name; IntentService handles one queued intent at a time on
   * that thread.
   */
  public Audio30916_PlaylistManager()
  {
    super("Audio30916_PlaylistManager");
  }
  
  
  // Configuration
  // ===================================================================================================
  private static final String PREFS_NAME = "com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager";
  
  private static final String PREF_PLAYLIST_STATUS = "STATUS";
  
  
  // Actions
  // ---------------------------------------------------------------------------------------------------
  public static final String ACTION_LOAD = "com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.action.CANCEL";
  
  
  // Broadcasts
  // ---------------------------------------------------------------------------------------------------
  // Loaded includes 'EXTRA_FILENAME'; expanded includes 'EXTRA_PLAYLIST_ID'
  public static final String BROADCAST_PLAYLIST_LOADED = "com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  // Include extras: see 'EXTRA_FILENAME'
  public static final String BROADCAST_PLAYLIST_SAVED = "com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_SAVED";
  // Include extras: see 'EXTRA_STATUS' and 'EXTRA_FILENAME'
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  
  // Include extras: see 'EXTRA_STATUS', plus
  // 'EXTRA_PLAYLIST_ID', if the playlist has been loaded and is the one that will be manipulated
  // OR
  // 'EXTRA_FILENAME', if a filename was given (load and save actions)
  // --
  public static final String BROADCAST_PLAYLIST_ERROR = "com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.ERROR";
  
  
  // Broadcast Extras
  // ---------------------------------------------------------------------------------------------------
  public static final String EXTRA_STATUS = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS";
  
  // Path (filename) of the playlist file
  public static final String EXTRA_FILENAME = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME";
  
  // ID of the loaded playlist being manipulated
  public static final String EXTRA_PLAYLIST_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID";
  
  
  // Broadcast Extra Parameters
  // ---------------------------------------------------------------------------------------------------
  
  //   Used by the Expand action to tell the service what resource ids to use to populate
  //   files, titles, descriptions, and track types for each track in the playlist.
  public static final String EXTRA_FILES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  //   (If set, the Expand action will call Save and use the Filename Extra to save the playlist,
  //    after it has been expanded into a new Playlist object.)
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  //   (Used only by the Load action: will tell the Service to load the playlist file only if it is not too old
  //    already.  Counted in milliseconds; 0 or less disables the check)
  static final String EXTRA_MAX_LOAD_AGE = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final long DEFAULT_MAX_LOAD_AGE = DateUtils.DAY_IN_MILLIS;
  
  
  // Data
  // ===================================================================================================
  private volatile boolean cancelled;
  /**
   * Mirrors the last value written by setStatus, so broadcasts can report it without reading
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Fields are volatile because onStartCommand and onDestroy write or read them on the main thread
   * while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFileStore storage;
  private static Playlist loadedPlaylist;
  
  //========================================================================================
  // Accessor methods (static)
  //----------------------------------------------------------------------------------------
  
  /**
   * Returns the last loaded or expanded playlist object.
   * @return {@link Playlist} or null
   */
  static Playlist getLoadedPlaylist() { return loadedPlaylist; }
  
  
  /**
   * Returns last status of the playlist manager service stored in the playlist preferences.
   * @return The stored PlaylistStatus value, or UNKNOWN if none is stored
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    // valueOf throws if the stored name is no longer a PlaylistStatus constant, for example after
    // a constant is renamed.
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS))
      retval = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    return retval;
  }
  
  /**
   * Replaces the shared loaded playlist.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  //----------------------------------------------------------------------------------------
  
  
  //========================================================================================
  // Internal utility methods
  //----------------------------------------------------------------------------------------
  
  /**
   * Reads the playlist from 'filename', unless it is older than 'maxage' milliseconds.
   */
  private Playlist loadPlaylist(String filename, long maxage) {
    Playlist playlist = null;
    
    // Initialize the storage object
    storage = new Playlist.PlaylistFileStore();
    if (storage == null)
      return playlist;
    
    try {
      long now = System.currentTimeMillis();
      storage.load(this, filename);
      // A cancelled load returns null without setting a status here; a failed one sets
      // ERROR_LOADING.
      if (storage.hasError())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if (storage.isCancelled() || storage.hasError())
        return playlist;
      
      // A negative age means the file's time is later than now; it is treated as stale too.
      // Example: maxage of one day (86400000 ms) and a file written 25 hours ago gives age
      // 90000000, so STALE and nothing is read.
      long age = now - storage.timestamp;
      if (maxage > 0 && (age < 0 || age > maxage)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      
      // Status becomes FRESH only after read() returns; a read failure leaves it to the catch
      // blocks.
      playlist = storage.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
    }
    // if the playlist does not exist, set status to NOT_FOUND
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return playlist;
  }
  
  //----------------------------------------------------------------------------------------
  
  
  /**
   * Writes the playlist to 'filename' and broadcasts the result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // An empty or null filename, or no playlist, skips writing and goes straight to the error
    // broadcast below.
    if (playlist == null || filename == null || "".equals(filename))
      setStatus(PlaylistStatus.ERROR_SAVING);
    else {
      setStatus(PlaylistStatus.SAVING);
      
      // Initialize the storage object
      storage = new Playlist.PlaylistFileStore(playlist);
      if (storage == null)
        return;
      
      try {
        storage.save(this, filename);
        // On success only the SAVED broadcast is sent; the return skips the shared error broadcast
        // at the end.
        setStatus(PlaylistStatus.SAVED);
        
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
        
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
      }
    }
    
    // Every failure path, including an early ERROR_SAVING, ends here with the filename, which may
    // be null.
    broadcastError(filename, null);
  }
  
  
  /**
   * Stores specific status value in preferences.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // Stored in both the field and preferences: the static status checks read preferences from
    // other contexts, which cannot see this instance.
    status = newStatus;
    
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null)
      return;
    
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
      return;
    editor.putString(PREF_PLAYLIST_STATUS, newStatus.name());
    // commit() writes synchronously, so a status check made right after sees the new value.
    editor.commit();
  }
  
  
  /**
   * Sends an Intent to notify that an error has occurred.
   *
   * Includes at least the latest status in this external broadcast:
   * <br/>
   * EXTRA_STATUS = < the current status >
   * <p/>
   * If an optional filename is passed in, also include it:
   * <br/>
   * EXTRA_FILENAME = < optional filename >
   * <p/>
   * If an optional playlistId is passed in, also include it:
   * <br/>
   * EXTRA_PLAYLIST_ID = < optional playlist ID >
   * 
   * @param filename
   * @param playlistId
   */
  private void broadcastError(String filename, String playlistId) {
    // The status extra comes from the field, so callers must call setStatus before broadcasting.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(intent);
  }
  
  //----------------------------------------------------------------------------------------
  
  
  
  //========================================================================================
  // Status checks (static)
  //----------------------------------------------------------------------------------------
  
  static boolean isExpanding (ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  
  static boolean isLoading (ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading because expansion replaces the loaded playlist.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  
  static boolean isSaving (ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING counts as saving because expansion may save afterwards.
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  
  //----------------------------------------------------------------------------------------
  
  
  
  //========================================================================================
  // Class methods
  //----------------------------------------------------------------------------------------
  
  @Override
  public void onCreate () {
    super.onCreate();
  }
  
  
  /**
   * The cancel flags are set before super.onDestroy so work still running on the worker thread can
   * notice them.
   */
  @Override
  public void onDestroy() {
    // If it was not in the process of saving the playlist and there is file I/O in progress,
    // set the file state to be cancelled
    if (status != PlaylistStatus.SAVING &&
        storage != null &&
        (storage.isPending() || storage.isRunning()))
      storage.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
    
    // If the playlist is expanding, cancel it
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    
    super.onDestroy();
  }
  
  
  /**
   * Handles the LOAD, EXPAND and SAVE actions; CANCEL is handled in onStartCommand().
   *
   * @param intent
   * @see IntentService
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than one day are not loaded; a value of 0 or less
        // disables the age check.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_LOAD_AGE, DEFAULT_MAX_LOAD_AGE);
        
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // A cancelled load is reported as CANCELLED_LOADING, not through the NOT_LOADED broadcast.
          if (cancelled || (storage != null && storage.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (playlist != null) {
              if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only when a playlist was actually read.
                loadedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(loadedIntent);
              }
            }
            else {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(notLoadedIntent);
            }
          }
        }
      }
      /**
       * EXPAND	[ < filename > ]
       *
       * 		    Expands the loaded playlist with the tracks from the given resource arrays and,
       * 		    if asked to, saves the expanded playlist to 'filename'
       *
       **/
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist playlist = null;
        
        Playlist loadedPlaylist = getLoadedPlaylist();
        if (loadedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else {
          // Taken before expansion so error broadcasts name the playlist that was being expanded.
          String playlistId = loadedPlaylist.id;
          // All four resource ids are needed; a missing extra becomes 0, and getStringArray throws
          // for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename) &&
                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
  
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          }
          else if (loadedPlaylist != null) {
            Resources rsrc = getResources();
            if (rsrc != null) {
              expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
              if (expander != null) {
                String[] files = rsrc.getStringArray(filesResId);
                String[] titles = rsrc.getStringArray(titlesResId);
                String[] descriptions = rsrc.getStringArray(descriptionsResId);
                String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                // The expanded playlist keeps folder, prefix, source and sort order from the
                // loaded one; the track data comes only from the resource arrays.
                expander.folder = loadedPlaylist.folder;                    // Stuff to preserve from the original playist
                expander.prefix = loadedPlaylist.prefix;
                expander.source = loadedPlaylist.source;
                expander.sortOrder = loadedPlaylist.sortOrder;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
  
          // A cancel during expansion wins over a built playlist, so nothing is published or
          // saved.
          if ((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
    
            if (playlist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Qualified because the local variable of the same name hides the static field.
              Audio30916_PlaylistManager.loadedPlaylist = playlist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(expandedIntent);
            }
            
            if (saveAfterExpanding) {
              // Saving happens after the EXPANDED broadcast, so receivers may see EXPANDED before
              // SAVED or an error.
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      /**
       * SAVE	< filename >
       *
       * 		    Tells the Playlist Manager to save the current loaded playlist object to 'filename'
       */
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the shared playlist; if nothing has been loaded, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // This is handled by onStartCommand() instead
      }
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is handled here on the main thread because queued intents reach onHandleIntent only
    // after the current one finishes, which would be too late to stop it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      // If there is file I/O in progress, set the file state to be cancelled
      if (storage != null)
        storage.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
      
      // If the playlist is expanding, cancel it
      if (expander != null)
        expander.cancel();
      
      // After setting the cancelled variable and state of the file store, stop this service
      stopSelf();
    }
    
    // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
