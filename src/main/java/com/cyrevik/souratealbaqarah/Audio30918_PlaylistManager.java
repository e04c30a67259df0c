/*
 * Runs playlist work on a background service, where LOAD reads a saved playlist file, EXPAND
 * builds a full playlist from string-array resources, and SAVE writes the current playlist to a
 * file. Each outcome is announced by a broadcast intent. Every status change is held in memory and
 * also committed to private SharedPreferences, so the static query helpers can report progress
 * from any context. The static currentPlaylist is shared state: a successful LOAD or EXPAND
 * replaces it, and both EXPAND and SAVE read it, so one of LOAD, EXPAND or setCurrentPlaylist must
 * run first. CANCEL is caught in onStartCommand on the calling thread, so it can stop work that is
 * already running on the worker thread.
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

public class Audio30918_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers. It is written only by a successful load, a
     * successful expansion or setCurrentPlaylist, and it stays null until one of them runs.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the store of the latest load or save so that onStartCommand and onDestroy, which run
     * off the worker thread, can mark it cancelled. It is volatile so those threads see the
     * current object.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so any later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError reads it, so the
     * status has to be set before the error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio30918_PlaylistManager() {
        super("Audio30918_PlaylistManager");
    }

    /**
     * Returns null until a load, expansion or setCurrentPlaylist has supplied a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the store is cancelled or failed, when the file is stale or missing, or on
     * an I/O error. Only the cancelled case leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // A new store for each load keeps the field pointing at the operation in progress, which
        // is the one a CANCEL marks as cancelled.
        this.fileStore = new Playlist.PlaylistFileStore();
        if (this.fileStore == null) {
            return playlist;
        }
        try {
            // The start time is taken before loading, so the age is measured from the moment the
            // load began.
            long loadingStart = System.currentTimeMillis();
            this.fileStore.load(this, fileName);
            if (this.fileStore.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.fileStore.isCancelled() || this.fileStore.hasError()) {
                return playlist;
            }
            // With the default one-day limit of 86,400,000 ms, a file stamped 25 hours earlier has
            // an age of 90,000,000 ms and is STALE. A timestamp later than loadingStart gives a
            // negative age, which is also STALE.
            long age = loadingStart - this.fileStore.timestamp;
            // A non-positive maximum age accepts a saved playlist of any age
            if (maxAge > 0) {
                if (age < 0 || age > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            playlist = this.fileStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. valueOf throws if the stored text is
     * not a constant name, but setStatus only ever stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING. A null name
     * leaves out the file-name extra, while an empty name is sent as "". On success it sends
     * PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.fileStore = new Playlist.PlaylistFileStore(playlist);
        if (this.fileStore == null) {
            return;
        }
        try {
            this.fileStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
    }

    /**
     * commit() writes synchronously, so a receiver that calls readStatus after any following
     * broadcast already sees this status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Null arguments leave out their extras. The STATUS extra is always present and comes from the
     * field, not from the stored preference.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding because an expansion can end with a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A store that is saving is left alone so the file write can finish. A pending or running
     * expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning())) {
            this.fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
                // If no maximum age is given, the default is one day.
                long maxAge = intent.getLongExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // The cancellation check comes before the null check because a cancelled load
                    // also returns null and must be reported as CANCELLED_LOADING, not as
                    // PLAYLIST_NOT_LOADED.
                    if (this.cancelled || ((this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is published before the broadcast so that receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if ("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expanded;
                boolean saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a snapshot, so a setCurrentPlaylist call during expansion does not
                // change the source being expanded.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // All four array ids are expected in the intent. A missing one defaults to 0,
                    // which names no resource.
                    int filesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
                    // An empty file name turns off saving, but a null name keeps the requested
                    // flag. savePlaylist then rejects that null name with ERROR_SAVING.
                    boolean saveRequested = !"".equals(fileName) ? intent.getBooleanExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expanded = null;
                        saveAfterExpanding = saveRequested;
                        // Returns before building the expander, so this path sends only the
                        // cancellation error.
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                this.expander.author = source.author;
                                this.expander.description = source.description;
                                this.expander.genre = source.genre;
                                this.expander.artwork = source.artwork;
                                // The arrays are passed in the order files, titles, descriptions
                                // and track types. expand returns a builder, and build produces
                                // the new playlist.
                                expanded = this.expander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                                saveAfterExpanding = saveRequested;
                            } else {
                                saveAfterExpanding = saveRequested;
                                expanded = null;
                            }
                        } else {
                            saveAfterExpanding = saveRequested;
                            expanded = null;
                        }
                    } else {
                        saveAfterExpanding = saveRequested;
                        expanded = null;
                    }
                    // A cancelled expander wins even if a playlist was built: the result is
                    // discarded and CANCELLED_EXPANDING is reported.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces the shared one before the
                                // broadcast and before any save, so the save writes exactly what
                                // was announced.
                                currentPlaylist = expanded;
                                expandedIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                sendBroadcast(expandedIntent);
                            }
                            // When a save follows, the stored status goes from EXPANDED to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries only
                    // the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always writes the shared current playlist. If that is null, savePlaylist
                // ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME"));
            } else {
                "com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the calling thread before the intent is queued, so it can cancel the store
        // and expander while the worker is still busy with an earlier intent.
        if (intent != null && "com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy. The CANCEL intent is still
            // passed to super, which queues it, and onHandleIntent then ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
