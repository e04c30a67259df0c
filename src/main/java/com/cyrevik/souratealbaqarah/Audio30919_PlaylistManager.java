/*
 * Runs playlist jobs on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the loaded one plus string-array resources,
 * and SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through the static
 * getters even when no instance is running. The result playlist lives in a static field shared
 * with callers, and outcomes are reported by broadcasts. CANCEL is acted on in onStartCommand, on
 * the main thread, so it can interrupt a job already running.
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

public class Audio30919_PlaylistManager extends IntentService {

    /**
     * Private preferences file holding the last committed status under the key SP_STATUS.
     */
    private static final String SP = "com.cyrevik.souratealbaqarah.Audio30919.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; a successful LOAD or EXPAND replaces it, and
     * SAVE and EXPAND read it. Receivers of the loaded or expanded broadcasts fetch the playlist
     * here.
     */
    private static Playlist loadedPlaylist;
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is never reset, so every later LOAD or EXPAND handled by this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the job under way so onStartCommand and onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Reads the committed status, falling back to UNKNOWN when the preferences or the key are
     * missing. A stored string that matches no constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SP_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Like the other two checks, this reads the persisted value, so it reports the last committed
     * status until the next setStatus, even after the service has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the stored value is already in place when the broadcast that
     * follows a status change arrives and its receiver calls getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SP, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SP_STATUS, status.name());
                editor.commit();
            }
        }
    }

    public Audio30919_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio30919_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file loads without error or cancellation and is young
     * enough; otherwise returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or, on a
     * quiet cancellation, leaves LOADING for the caller to resolve. A MAX_AGE_MILLISECS of zero or
     * less turns off the age check.
     */
    private Playlist loadPlaylist(String fileName, final long MAX_AGE_MILLISECS) {
        Playlist result = null;
        // Kept in the field so a CANCEL or onDestroy can mark it cancelled mid-load.
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                long loadingStart = System.currentTimeMillis();
                fileStore.load(this, fileName);
                if (!fileStore.isCancelled() && !fileStore.hasError()) {

                    // Age of the file when loading began. Example: with the one-day default of
                    // 86,400,000 ms and a timestamp 90,000,000 ms before loadingStart, loadingTime
                    // exceeds the limit and the status is STALE. A negative age, meaning a
                    // timestamp in the future, is also STALE.
                    long loadingTime = loadingStart - fileStore.timestamp;
                    if (MAX_AGE_MILLISECS > 0  && (loadingTime < 0 || loadingTime > MAX_AGE_MILLISECS)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only a completed save returns early after broadcasting
     * PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                fileStore = new Playlist.PlaylistFileStore(playlist);
                if (fileStore == null) {
                    return;
                }
                try {
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cyrevik.souratealbaqarah.Audio30919.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The STATUS extra carries the current status name, which tells receivers which step failed;
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.cyrevik.souratealbaqarah.Audio30919.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is left alone while the status is SAVING, so a save under way is not marked
        // cancelled; a load is. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches a job that the worker
     * thread is still running. The CANCEL intent is still passed to super and later ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cyrevik.souratealbaqarah.Audio30919.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, after which onDestroy cancels whatever job
                // remains.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cyrevik.souratealbaqarah.Audio30919.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String FILENAME = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
                // Default maximum age is 24 hours.
                final long MAX_AGE_MILLISECS = intent.getLongExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (FILENAME == null || "".equals(FILENAME)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                } else {
                    Playlist playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
                    // Checked after loading, so a cancel that arrives late discards even a fresh
                    // playlist and reports CANCELLED_LOADING.
                    if (cancelled == true || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(FILENAME, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.cyrevik.souratealbaqarah.Audio30919.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so receivers can read it via
                                // getLoadedPlaylist.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", FILENAME);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra
                            // tells which, and receivers get PLAYLIST_NOT_LOADED rather than the
                            // error broadcast.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.cyrevik.souratealbaqarah.Audio30919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", FILENAME);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ("com.cyrevik.souratealbaqarah.Audio30919.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds from the current static playlist; without one, the final else reports
                // ERROR_EXPANDING with no file name or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    // All four resource ids are required: the default 0 names no resource, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int FILES_RESID = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int TITLES_RESID = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int DESCRIPTIONS_RESID = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int TRACK_TYPES_RESID = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String FILENAME = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
                    // A null FILENAME passes this test, since "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING. Only an empty string blocks the
                    // save.
                    boolean saveAfterExpanding = !"".equals(FILENAME)
                            && intent.getBooleanExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // Checked before any resources are read, so a cancel received earlier skips
                    // the work entirely.
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so CANCEL or onDestroy can stop the expansion;
                            // the base playlist's version, updatedAt, source and extra carry over
                            // to the result.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(FILES_RESID);
                                String[] titles = resources.getStringArray(TITLES_RESID);
                                String[] descriptions = resources.getStringArray(DESCRIPTIONS_RESID);
                                String[] trackTypesRaw = resources.getStringArray(TRACK_TYPES_RESID);
                                expander.version = basePlaylist.version;
                                expander.updatedAt = basePlaylist.updatedAt;
                                expander.source = basePlaylist.source;
                                expander.extra = basePlaylist.extra;
                                playlist = expander.expand(files, titles, descriptions, trackTypesRaw).build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, so a playlist completed just as a
                    // cancel arrived is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.cyrevik.souratealbaqarah.Audio30919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // and any save comes after, so status moves from EXPANDED to SAVING
                            // and then SAVED or ERROR_SAVING.
                            loadedPlaylist = playlist;
                            expandedIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, FILENAME);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cyrevik.souratealbaqarah.Audio30919.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is loaded now; if none is, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, fileName);
            } else if ("com.cyrevik.souratealbaqarah.Audio30919.PlaylistManager.action.CANCEL".equals(action)) {
                //handled in onStartCommand...
            }
        }
    }
}
