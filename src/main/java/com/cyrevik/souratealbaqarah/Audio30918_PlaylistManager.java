package com.cyrevik.souratealbaqarah;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on a worker thread. Each step's status is
 * written to shared preferences, so other components can query it through readStatus without
 * binding to the service.
 */
public class Audio30918_PlaylistManager extends IntentService {

    /**
     * Shared by the whole process. A successful LOAD or EXPAND replaces it, and SAVE writes
     * whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio30918_PlaylistManager() {
        super("Audio30918_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the store is cancelled or failed, when the file is stale or missing, or on
     * an I/O error. Only the cancelled case leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String str, long maxAge) {
        Playlist playlist = null;
        this.fileStore = new Playlist.PlaylistFileStore();
        if (this.fileStore == null) {
            return playlist;
        }
        try {
            // Taken before loading, so the time the load takes does not count toward the
            // playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            this.fileStore.load(this, str);
            if (this.fileStore.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.fileStore.isCancelled() || this.fileStore.hasError()) {
                return playlist;
            }
            // With the default 86400000 ms (24 hours), a file saved 25 hours ago is STALE. A
            // timestamp in the future gives a negative age and is also treated as stale.
            long age = currentTimeMillis - this.fileStore.timestamp;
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
     * The stored name must match a PlaylistStatus constant, because valueOf throws on any other
     * string. Renaming a constant therefore breaks reading values already stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.fileStore = new Playlist.PlaylistFileStore(playlist);
        if (this.fileStore == null) {
            return;
        }
        try {
            this.fileStore.save(this, str);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", str);
            sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value before any broadcast that
     * follows is sent.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so callers set the error status first.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only a store that is not saving is marked cancelled. A running save is left to finish.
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
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
                // Defaults to 24 hours when the caller gives no maximum age.
                long longExtra = intent.getLongExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                } else {
                    Playlist playlist = loadPlaylist(stringExtra, longExtra);
                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (this.cancelled || ((this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(stringExtra, null);
                    } else if (playlist == null) {
                        Intent intent3 = new Intent();
                        intent3.setAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        intent3.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS", this.status.name());
                        intent3.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", stringExtra);
                        sendBroadcast(intent3);
                    } else {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast, so receivers can read it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", stringExtra);
                            sendBroadcast(intent2);
                        }
                    }
                }
            } else if ("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expanded;
                boolean saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    // Captured up front so that error broadcasts still name the source playlist.
                    String playlistId = source.id;
                    // All four array ids are required. They default to 0, and getStringArray(0)
                    // throws Resources.NotFoundException.
                    int intExtra = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID", 0);
                    int intExtra2 = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int intExtra3 = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int intExtra4 = intent.getIntExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String stringExtra2 = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving. A missing (null) filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveRequested = !"".equals(stringExtra2) ? intent.getBooleanExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expanded = null;
                        saveAfterExpanding = saveRequested;
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source's id, title, author,
                            // description, genre and artwork. Only the track arrays come from
                            // resources.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                this.expander.author = source.author;
                                this.expander.description = source.description;
                                this.expander.genre = source.genre;
                                this.expander.artwork = source.artwork;
                                expanded = this.expander.expand(resources.getStringArray(intExtra), resources.getStringArray(intExtra2), resources.getStringArray(intExtra3), resources.getStringArray(intExtra4)).build();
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
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent2.addCategory("android.intent.category.DEFAULT");
                                // Replaced before the broadcast, so receivers see the expanded
                                // playlist.
                                currentPlaylist = expanded;
                                intent2.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                sendBroadcast(intent2);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, stringExtra2);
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
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, this ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME"));
            } else {
                "com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread because onHandleIntent is busy with the queued
     * request. Setting these flags stops the running load or expand. The cancelled flag is never
     * cleared on this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent != null && "com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // CANCEL is still passed on and queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, i, i2);
    }
}
