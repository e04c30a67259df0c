package com.cyrevik.souratealbaqarah;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio30912_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives a single service instance and getCurrentPlaylist can return
     * it without one.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from onStartCommand on the main thread; the worker thread checks it before expanding and
     * after loading.
     */
    private volatile boolean cancelled;


    /**
     * Loads a {@link Playlist} from a file with a given {@code filename}.
     *
     * @param filename the filename of the file to use for populating the created {@link Playlist}.
     * @param maxAge   the maximum allowable age of the playlist file's contents. If the
     *                 playlist file's contents are older than {@code maxAge} milliseconds,
     *                 then {@code null} is returned.
     * @return a {@link Playlist} object whose contents are based on loading the contents of
     * {@code filename}, or {@code null} if the loading was cancelled or failed, if an
     * exception was thrown during the loading process or if the contents of the playlist
     * file were older than {@code maxAge}.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        final long now;
        long age;
        loader = new Playlist.PlaylistFileStore();
        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read returns null without changing the status, which stays as the
                // caller set it (LOADING for the LOAD action). A failed read sets ERROR_LOADING.
                if (loader.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasError())
                    playlist = null;
                else {
                    age = now - loader.timestamp;
                    // A maxAge of zero or less disables the check, and a timestamp in the future
                    // (negative age) counts as stale. Example: maxAge 86400000 with a file written
                    // 90000000 ms ago gives age 90000000, so it is stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null; // Playlist file contents are out-of-date
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Status is set before returning null so the caller's PLAYLIST_NOT_LOADED
                // broadcast carries the reason.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null; // Playlist file does not exist
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null; // Playlist file exists but could not load it
            }
        }
        return playlist;
    }


    /**
     * Saves the contents of {@code pl} to the file named {@code filename}.
     *
     * @param pl       the {@link Playlist} to save a copy of, or {@code null} in which case
     *                 an error broadcast will be issued and no further action taken.
     * @param filename the filename of the file to save a copy of {@code pl} to.
     */
    private void savePlaylist(Playlist pl, String filename) {
        final Intent broadcast;
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast.
        if (pl == null || filename == null || "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);
            if ((loader = new Playlist.PlaylistFileStore(pl)) != null)
                try {
                    // The loader field now holds this writer; onDestroy skips cancelling it while
                    // status is SAVING.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcast = new Intent();
                    broadcast.setAction("com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            else
                return;
        }
        // One check after both branches covers both the rejected arguments and a failed write.
        if (status == PlaylistStatus.ERROR_SAVING) {
            broadcastError(filename, null);
        }
    }


    /**
     * Sets the shared preference named
     * "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager", option "STATUS", to
     * {@code newStatus.name()}.
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences prefs;
        SharedPreferences.Editor ed;
        // Assigned first because broadcastError reads this field, not the stored preference.
        status = newStatus;
        // Persisted so the static helpers can read the status from any Context without a service
        // instance.
        if ((prefs = getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager",
                MODE_PRIVATE)) != null) {
            if ((ed = prefs.edit()) != null) {
                ed.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                ed.commit();
            }
        }
    }


    /**
     * Broadcasts an error intent with the current playlist manager status.
     *
     * @param filename   the string to use as the value of the intent's
     *                   FILENAME extra, if not {@code null}.
     * @param playlistId the string to use as the value of the intent's
     *                   PLAYLIST_ID extra, if not {@code null}.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status at the moment of sending, which gives the reason for the error.
        broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME",
                    filename);
        if (playlistId != null)
            broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        sendBroadcast(broadcast);
    }


    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns the {@link PlaylistStatus} of the playlist manager as read
     * from the shared preferences named
     * "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager".
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        SharedPreferences prefs;
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        // A missing key yields UNKNOWN. A stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        if ((prefs = c.getSharedPreferences("com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager",
                MODE_PRIVATE)) != null && prefs.contains("STATUS"))
            stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return stat;
    }


    /**
     * Returns true if the status of the playlist manager is
     * {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns true if the status of the playlist manager is
     * either {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus stat = readStatus(c);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns true if the status of the playlist manager is either
     * {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus stat = readStatus(c);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }


    /**
     * Sets the current playlist to {@code pl}.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }


    public Audio30912_PlaylistManager() {
        super("Audio30912_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A save in progress is left to finish; pending or running loads are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * @param intent the value passed to
     *               {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Resources res;
        boolean saveAfterExpand;
        String filename;
        int filesId;
        int titlesId;
        int descriptionsId;
        int trackTypesId;
        Playlist pl;
        // Default of 24 hours; the MAX_AGE extra overrides it, and a value of zero or less
        // disables the age check.
        long maxAge = DateUtils.DAY_IN_MILLIS; // 24 hours
        Intent broadcast;
        Playlist.PlaylistExpander localExpander;
        String[] titles;
        String[] descriptions;
        String[] files;
        String[] trackTypes;
        String existingPlaylistId;
        if (intent != null) {
            action = intent.getAction();
            if ("com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent
                        .getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
                maxAge = intent.getLongExtra(
                        "com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);
                    // Checked after the load returns because CANCEL may have arrived on the main
                    // thread in the meantime.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            broadcast = new Intent();
                            broadcast.setAction(
                                    "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(pl);
                            broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcast);
                        } else {
                            broadcast = new Intent();
                            broadcast.setAction(
                                    "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcast.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                existingPlaylistId = null;
                if ((pl = currentPlaylist) != null) {
                    // Kept so that error broadcasts name the original playlist after pl is
                    // reassigned.
                    existingPlaylistId = pl.id;
                    // All four resource id extras are required: a missing one defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    filesId = intent.getIntExtra(
                            "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesId = intent.getIntExtra(
                            "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsId = intent
                            .getIntExtra(
                                    "com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    trackTypesId = intent
                            .getIntExtra(
                                    "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    filename = intent
                            .getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename does not, but
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpand = ("".equals(filename)) ? false
                            : intent
                            .getBooleanExtra(
                                    "com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        pl = null;
                        return;
                    } else if ((res = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (expander != null) {
                            files = res.getStringArray(filesId);
                            titles = res.getStringArray(titlesId);
                            descriptions = res.getStringArray(descriptionsId);
                            trackTypes = res.getStringArray(trackTypesId);
                            localExpander = expander;
                            // Settings are copied from the current playlist so the expanded
                            // playlist keeps them.
                            localExpander.firstModifiedDate = pl.firstModifiedDate;
                            localExpander.networkDownloadType = pl.networkDownloadType;
                            localExpander.networkDownloadInterval = pl.networkDownloadInterval;
                            localExpander.lowerCaseFilenames = pl.lowerCaseFilenames;
                            pl = localExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                            pl = null;
                    } else
                        pl = null;
                    // Expander cancellation takes precedence over the built playlist, which is
                    // then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcast = new Intent();
                        broadcast.setAction("com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers see the expanded playlist.
                        setCurrentPlaylist(pl);
                        broadcast.putExtra(
                                "com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID",
                                pl.id);
                        sendBroadcast(broadcast);
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                            savePlaylist(pl, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME"));
            } else if ("com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so CANCEL can reach work already
        // running in onHandleIntent.
        if (intent != null
                && "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
