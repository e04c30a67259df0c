/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * by broadcast and storing a PlaylistStatus name in shared preferences so other components can
 * poll progress. onHandleIntent dispatches on the intent action: LOAD reads a file through
 * Playlist.PlaylistFileStore and checks its age, EXPAND builds a fuller playlist from four
 * string-array resources through Playlist.PlaylistExpander and may then save it, and SAVE writes
 * the current playlist. The static currentPlaylist carries the result between requests and to
 * other classes, so EXPAND and SAVE need an earlier successful LOAD or a setCurrentPlaylist call.
 * CANCEL is handled on the main thread in onStartCommand, which is why the fields shared with the
 * worker are volatile.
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

public class Audio30914_PlaylistManager extends IntentService {

    /**
     * LOAD, EXPAND and SAVE are processed in onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.cyrevik.souratealbaqarah.Audio30914.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND  = "com.cyrevik.souratealbaqarah.Audio30914.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE  = "com.cyrevik.souratealbaqarah.Audio30914.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.cyrevik.souratealbaqarah.Audio30914.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT; ERROR also carries EXTRA_STATUS plus the filename
     * or playlist ID when one is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.cyrevik.souratealbaqarah.Audio30914.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrevik.souratealbaqarah.Audio30914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrevik.souratealbaqarah.Audio30914.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED  = "com.cyrevik.souratealbaqarah.Audio30914.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.cyrevik.souratealbaqarah.Audio30914.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-ID extras must name string-array resources that line up index by index; a
     * missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String SHARED_PREFS_NAME = "com.cyrevik.souratealbaqarah.Audio30914.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Mirrors the last value setStatus wrote; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileStore playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears it, so once set it also affects later intents handled by the
     * same instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio30914_PlaylistManager() {
        super("Audio30914_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so CANCEL takes effect at once instead
     * of waiting behind the job in progress. The CANCEL intent is still passed to super and later
     * reaches onHandleIntent, where no branch matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // cancel pending load
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFileStore.FileState.CANCELLED;

                // cancel pending expand:
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // abort an unfinished read, but leave a save running
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default is one day. A value of 0 or less turns the staleness check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loadPlaylist returns, so a cancel that arrives during the load
                // wins even if a playlist was read. The expander tested here is whatever an
                // earlier EXPAND left behind, since loading does not replace it.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The broadcast carries only the filename; receivers fetch the playlist
                    // through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded, for example STALE or NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String plID = null;         // for broadcasting status
            int filesResID = 0;
            int titlesResID = 0;
            int descsResID = 0;
            int trackTypesResID = 0;
            String filename = null;
            boolean saveAfterExpanding = false;

            if (playlist != null)
            {
                plID = playlist.id;
                // getStringArray throws Resources.NotFoundException for an ID that names no
                // resource, and nothing here catches it.
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so saving can be requested without a name;
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPL = null;

            // Catches a cancel that arrived before expansion started, so no resources are read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null)
                    {
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descsResID);
                        String[] trackTypesStrArr = res.getStringArray(trackTypesResID);
                        expander.description = playlist.description;
                        expander.source = playlist.source;
                        expander.author = playlist.author;
                        expander.copyright = playlist.copyright;

                        expandedPL = expander.expand(files, titles, descriptions, trackTypesStrArr).build();
                    }
                }
            }

            // Tested before expandedPL, so a cancelled expansion reports CANCELLED_EXPANDING even
            // if build returned a playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plID);
            }
            else if (expandedPL != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // update the master copy of playlist:
                currentPlaylist = expandedPL;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPL.id);
                sendBroadcast(broadcastIntent);

                // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                // then SAVED or ERROR.
                if (saveAfterExpanding)
                    savePlaylist(expandedPL, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plID);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Returns a playlist only when the file loads without error and is fresh; every other outcome
     * returns null, leaving its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFileStore();
        if (playlistFile != null)
        {
            try
            {
                // Taken before the load, so age is measured from when the request started rather
                // than from when reading finished.
                long startTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load without an error leaves status at LOADING and returns null; the
                // caller's cancel check turns that into CANCELLED_LOADING.
                if (!(playlistFile.isCancelled() || playlistFile.hasError()))
                {
                    long millisecsSinceSave = startTime - playlistFile.timestamp;
                    // With the default one-day maxAge of 86,400,000 ms, a file saved two days
                    // earlier gives 172,800,000 ms, which exceeds maxAge and marks it STALE. A
                    // negative age, meaning a timestamp later than the start time, is treated as
                    // stale as well.
                    if (maxAge > 0 && (millisecsSinceSave < 0 || millisecsSinceSave > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is a subclass and would
                // otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Shared by ACTION_SAVE and by EXPAND with EXTRA_SAVE_AFTER_EXPANDING; it broadcasts SAVED on
     * success and ERROR otherwise.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistFile means onDestroy now sees the save's store, which the SAVING
        // status protects from cancellation.
        playlistFile = new Playlist.PlaylistFileStore(playlist);
        if (playlistFile != null)
        {
            try {
                playlistFile.save(this, filename);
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
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name; setStatus stores name(), so
     * values it wrote match as long as the constant still exists.
     */
    static PlaylistStatus readStatus (ContextWrapper ctxWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String statusStr = prefs.getString(PREF_STATUS, result.name());
            result = PlaylistStatus.valueOf(statusStr);
        }

        return result;
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast that
     * follows, and a receiver calling readStatus sees it.
     */
    private void setStatus (PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the current status, so callers must call setStatus before this.
     */
    private void broadcastError (String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Based on the stored status, so it can be answered from any component without binding to the
     * service.
     */
    static boolean isLoading(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);             // true while loading or expanding
    }

    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = readStatus(ctxWrapper);
        // EXPANDING counts as saving because an expansion may end with a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);             // expanding may be followed by a save
    }
}
