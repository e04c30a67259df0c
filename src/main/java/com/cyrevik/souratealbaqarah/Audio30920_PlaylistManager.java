/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * outcome is reported through broadcast Intents, and the latest status name is persisted in
 * private SharedPreferences, where readStatus and the is… helpers query it. A static cached
 * playlist links the actions: LOAD and EXPAND replace it on success, EXPAND reads its input from
 * it, and SAVE writes it out, so EXPAND and SAVE need an earlier LOAD, EXPAND or
 * setCachedPlaylist. CANCEL is handled in onStartCommand on the main thread. It sets a flag and
 * cancels the current file store or expander, and onHandleIntent checks these once the work
 * returns.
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

// Handles requests on a worker (background) thread
public class Audio30920_PlaylistManager extends IntentService {

    // We define our own broadcasts, and other Intent action strings and extras keys
    public static final String APP_PACKAGE_NAME = "com.cyrevik.souratealbaqarah.Audio30920";
    // Infix of the broadcast actions sent via an Intent
    private static final String ACTION_BROADCAST = ".broadcast.";

    // Defines the broadcast actions this IntentService sends
    private static final String ACTION_PLAYLIST_SAVED = APP_PACKAGE_NAME + ".PlaylistManager" +
            ACTION_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = APP_PACKAGE_NAME + ".PlaylistManager" +
            ACTION_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = APP_PACKAGE_NAME + ".PlaylistManager" +
            ACTION_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = APP_PACKAGE_NAME + ".PlaylistManager" +
            ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR =
            APP_PACKAGE_NAME + ".PlaylistManager" + ACTION_BROADCAST + "ERROR";

    /**
     * Preferences file holding the single key "STATUS", written by setStatus and read by
     * readStatus, so the status survives this service instance.
     */
    private static final String SHARED_PREFS_NAME =
            APP_PACKAGE_NAME + ".PlaylistManager";

    /**
     * Request actions: LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL takes
     * effect in onStartCommand.
     */
    public static final String ACTION_LOAD =
            APP_PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            APP_PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            APP_PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            APP_PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

    // Defines constants that contain the names of intent extended data
    public static final String EXTRA_FILENAME =
            "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME";
    /**
     * Carries a PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS =
            "com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns off the age check. If the extra is absent, LOAD uses 24
     * hours.
     */
    public static final String EXTRA_MAX_AGE_MS =
            "com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Set on PLAYLIST_EXPANDED broadcasts, and on error broadcasts when the input playlist id is
     * known.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four extras are ids of string-array resources read by EXPAND; an absent extra gives 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Cache last accessed playlist here, shared between different activity instances
    private static Playlist cachedPlaylist = null;

    // Last operation's status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file store and expander of the current request are kept in fields so that onStartCommand
     * and onDestroy, which run on the main thread, can cancel them; hence volatile.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request; this class never sets it back to false.
     */
    private volatile boolean cancelRequested;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio30920_PlaylistManager() {
        super("Audio30920_PlaylistManager");
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCachedPlaylist is called.
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    // The playlist is loaded from internal storage
    // 'maxAge' is number of milliseconds for which a playlist is considered fresh
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only when it is fresh. If the store reports busy without throwing,
        // status stays LOADING and null is returned; an error without throwing sets ERROR_LOADING.
        Playlist loadedPlaylist = null;
        try {
            // A new store for each load, published in the field so a CANCEL can mark it cancelled
            // while load runs.
            fileStore = new Playlist.PlaylistFileStore();
            if (fileStore != null) {
                // Time is taken before the load, so the age is measured from when the request
                // started.
                long currentTimeMs = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasError()) {
                    // For example, a file modified 2 hours ago gives ageMs 7200000, which is fresh
                    // under the 86400000 default. A negative age (timestamp in the future)
                    // counts as stale unless the age check is off.
                    long ageMs = currentTimeMs - fileStore.timestamp;
                    if (maxAge <= 0 ||  // no maximum age has been set
                            (ageMs >= 0 && ageMs <= maxAge)) {
                        loadedPlaylist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is not an error broadcast here; the caller reports NOT_FOUND through
            // PLAYLIST_NOT_LOADED.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; any component with a context can call it
     * because the value lives in preferences, not in the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not an enum name.
            retStatus = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return retStatus;
    }

    /**
     * Lets callers supply the input for a later EXPAND or SAVE.
     */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
        // broadcast that carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing, and onDestroy then leaves the store running so the write
        // is not cut off.
        setStatus(PlaylistStatus.SAVING);
        fileStore = new Playlist.PlaylistFileStore(playlist);
        if (fileStore == null) return;
        try {
            fileStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // The saved broadcast carries only the filename, not the playlist id.
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field first, because broadcastError and the NOT_LOADED broadcast read
     * that field for the status they send.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously on the worker thread, so a readStatus after this returns
        // sees the new value.
        editor.commit();
    }

    /**
     * Sends the current status, so callers must call setStatus before this; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // sends extra data (PlaylistStatus)
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcasts the Intent
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the persisted status, which stays EXPANDING, LOADING or SAVING only until
     * the worker sets the outcome.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone so the file is fully written; a running or pending
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null) {
            if (fileStore.isRunning() || fileStore.isPending()) {
                fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time, so a request waits until the one before
     * it has finished.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // This is where we should do all the work
        // Method is invoked on the worker thread – required for potentially long operations
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty filename
                // briefly shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is DateUtils.DAY_IN_MILLIS, 86400000 ms.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Checked after the load. A cancel from onStartCommand(), a cancelled store,
                    // or a cancelled expander all report CANCELLED_LOADING instead of a result.
                    if (cancelRequested || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is replaced before the broadcast, so a receiver
                                // calling getCachedPlaylist sees the new playlist.
                                cachedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a longer playlist from the cached one plus the four string arrays,
                // then may save it.
                setStatus(PlaylistStatus.EXPANDING);
                // Input comes only from the static cache; with no cached playlist the request ends
                // in ERROR_EXPANDING with neither filename nor id.
                Playlist inputPlaylist = cachedPlaylist;
                String playlistId = null;
                Playlist outputPlaylist = null;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // 0 is never a valid resource id, so an absent extra makes getStringArray
                    // throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME); // Target file
                    boolean saveAfterExpanding = false;
                    // A null filename still reads the flag; savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion succeeds.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel already requested stops EXPAND before any resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs, so a CANCEL arriving during
                            // expansion can reach it.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                    inputPlaylist.title);
                            if (expander != null) {
                                String[] resourceTexts = res.getStringArray(filesResId);
                                String[] resourceTitleTexts = res.getStringArray(titlesResId);
                                String[] resourceDescriptionTexts =
                                        res.getStringArray(descriptionsResId);
                                String[] resourceTrackTypes =
                                        res.getStringArray(trackTypesResId);
                                expander.sourceId = inputPlaylist.sourceId;
                                expander.sourceUrl = inputPlaylist.sourceUrl;
                                expander.sourceName = inputPlaylist.sourceName;
                                expander.sourceExtra = inputPlaylist.sourceExtra;
                                // Arrays are passed in the order files, titles, descriptions,
                                // track types, and the source fields above are copied from the
                                // input first.
                                outputPlaylist = expander.expand(resourceTexts, resourceTitleTexts,
                                        resourceDescriptionTexts, resourceTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (outputPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the cache, so a later SAVE writes the
                            // expanded form.
                            cachedPlaylist = outputPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filename);
                        }
                    }
                    else {
                        // Expansion gave no playlist, for example because getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null cache or null or empty filename gives ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(cachedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This action is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread as each start request arrives, even while the worker is busy.
     * That is why CANCEL is acted on here rather than waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (fileStore != null)
                    fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // The intent still goes to super, which queues it; onHandleIntent then does
                // nothing for CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
