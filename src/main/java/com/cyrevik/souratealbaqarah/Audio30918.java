/*
 * Plays a fixed set of audio tracks: a RecyclerView lists them, a control bar drives a bound
 * AudioService, and an AudioCacheService keeps download and saved-file state. An expandable list
 * is loaded or rebuilt by the Audio30918_PlaylistManager service, which leaves its result in a
 * static current-playlist slot and announces it by broadcast to PlaylistManagerReceiver. onStart
 * binds the audio service and registers three receivers; onStop may save the list, then unbinds
 * and unregisters them. Shuffle and repeat modes live in a private preferences file that
 * indicators and menus re-read. Setting a sound passes a write-settings check and a
 * storage-permission check before SetRingtoneService starts.
 */
package com.cyrevik.souratealbaqarah;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * A class that plays a list of audio files with a material design UI.
 */
public class Audio30918 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackActionListener,
        AudioListAdapter.OnTrackMenuListener {
    // App name in resource.
    int appNameResId = -1;

    // Decides whether the parent activity can be reached.
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;

    // A pending ringtone request: the request type and the track index.
    private int pendingType = -1; // Not a valid value.
    /**
     * Both stay -1 while nothing waits. handleSaveRequest and requestWriteSettings store the
     * request before any dialog or system screen opens, because the answer arrives later in a
     * separate callback that reads them back; each refusal, cancel, permission result or failed
     * settings check resets them to -1. pendingType is also passed as the permission request code,
     * so it must be one of the CONTEXT_MENU_GROUPID_SET_* values.
     */
    private int pendingIndex = -1; // Not a valid value.

    // The player type from the podcast preferences.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so quick taps on the shuffle or repeat buttons
     * change the text of one toast instead of stacking new ones.
     */
    private Toast toast = null;

    // App colors.
    private int toolbarColor;
    /**
     * Both start with the same value, so until applyColors runs at the end of onCreate the shuffle
     * and repeat indicators look the same whether on or off; setShuffleIndicator and
     * updateRepeatIndicator tint with these two fields.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Binary vars used to disable / enable parts of the main menu.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuItemEnabled = true;
    /**
     * shareActionEnabled decides in onCreateOptionsMenu whether the toolbar share action stays,
     * while shareMenuItemEnabled decides whether each track's context menu gets a share entry and
     * whether that entry acts when picked.
     */
    private boolean shareActionEnabled = true;

    // The playlist.
    private Playlist playlist;

    // Our connection to, communication with, and control of the music service and cache service.
    private boolean cacheBound;
    /**
     * Set in onServiceConnected and read by almost every control; each use checks it for null
     * because clicks, broadcasts and menu picks can arrive before the first connection. Unbinding
     * does not clear it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheStore cacheStore;

    /**
     * bindingRequested turns true as soon as bindService is called, serviceBound only when the
     * connection callback arrives. onStart binds only when both are false so a bind still in
     * flight is not repeated, and onStop unbinds when either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver is null while the activity is stopped: onStart creates and registers the
     * missing ones and onStop unregisters and nulls them, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last text given to setTitle, kept even when the title view isn't found yet. It is saved in
     * the instance bundle and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // This makes the current time blink while paused.
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current time between visible and invisible; blinkVisible starts false,
     * so the first tick hides the label and the next shows it. The runnable does nothing until
     * setCurrentTime or updateSeekBar has looked up currentTimeView.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, which Android does on the main thread, so work
     * posted through it from showTrackInfo or onPrepareDialog runs where views and managed dialogs
     * may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the bar and the time label from the service, then posts itself again after 1000 ms
     * but only while the service reports playing; a pause or stop therefore ends the chain, and
     * updateSeekBar starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means there is no position yet; the label then falls
                    // back to 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat again in 1 seconds.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection used for every bind to AudioService, from onStart and from playTrack. Its
     * callback is where the activity first learns the service's playlist and state, so the UI is
     * synced there.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference holds the AudioService. Any other
            // binder throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Must follow the assignment of audioService, since updateSeekBar enables the bar and
            // reads duration and position only when the service is known and plays this playlist.
            updateSeekBar();

            // onStop stops the blinking, so reconnecting to a paused service that still holds this
            // playlist starts it again.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Check if the service is still playing our playlist.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this activity's list with
                // autoStart off, so it holds the tracks without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already plays the same playlist, the service's object
                    // replaces the local one and the adapter is pointed at it, so the current
                    // index and player state shown in the list are the service's own.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Yes, it is. Update the playlist and the adapter's playlist.
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A pending autoplay starts track 0 only once the service and playlist are both
                // present, and the flag is cleared so a later reconnection doesn't start the first
                // track again.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Sync the UI.
            setShuffleIndicator(getShuffleSetting());
            updateRepeatIndicator(getRepeatSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; bindingRequested stays true, so onStart won't bind
            // again, while onStop still unbinds and resets both flags.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder shape as the audio connection: a ServiceBinder whose serviceReference
            // yields the cache service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Tells the cache service which data file belongs to this activity's cache entries,
            // right after it becomes reachable.
            cacheService.selectAudio("Audio30918_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    // This receiver handles events from our audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the bound service plays this activity's playlist,
            // so playback started from another list leaves this screen's controls alone; before
            // the first connection audioService is null and the check fails as well.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.STATE");
                intent.getIntExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown name, so senders must put a
                // PlaybackState constant name in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    default:
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a stop that arrives before updateSeekBar runs
                        // again looks the bar up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no_track text; if it already shows that text, the text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;

                    // Paused shows the play button and starts the blinking time; the bar position
                    // stays where it was.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Preparing already shows the pause button and the new track's title, and
                    // resets the bar and time to zero until Playing brings the new duration
                    // through updateSeekBar.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updateSeekBar sets the new duration as maximum and restarts the
                    // once-a-second progressUpdater, which ends by itself when playback stops.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }

                // In any case, always tell the adapter to redraw itself.
                // This updates the playing/not indicator.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the bar's maximum, which updateSeekBar
                    // takes from getDuration; a missing extra moves the bar to 0.
                    int position = intent.getIntExtra("com.cyrevik.souratealbaqarah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text that arrives
                // while the service is stopped is turned into an empty title when the title
                // currently shows anything other than no_track; when it shows no_track, the new
                // text is shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTitle(nowPlaying);
            } else if ("com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.cyrevik.souratealbaqarah.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title unchanged.
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart so the ringtone service's success and failure broadcasts have a
     * receiver while the activity is visible; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // This is called when the service succeeds.
                // Nothing happens here.
            } else if ("com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR".equals(action)) {
                // This is called when the service fails.
                // Nothing happens here.
            }
        }
    }

    // This receiver handles events from our playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingThisList is computed before playlist is replaced, so it compares the
            // service against the list shown so far; a service with no list counts as playing it,
            // which hands the loaded list over below.
            if ("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is called when we have successfully loaded the playlist
                // from its stored file.
                boolean isPlayingThisList = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read from the preferences before the swap and written onto the
                // loaded list, so the stored playlist's own modes never override the user's
                // current choice.
                Playlist.RepeatMode repeatMode = getRepeatSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleSetting();

                // The manager service hands its result over through this static slot rather than
                // in the broadcast, so the value is read right when the broadcast arrives.
                Playlist loadedPlaylist = Audio30918_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncAudioListToNew runs after playlist already holds the loaded list and
                    // before setupRecycler, so the service's current index is copied into the list
                    // before the adapter draws it.
                    syncAudioListToNew(playlist);
                    setupRecycler();
                    setShuffleIndicator(getShuffleSetting());
                    updateRepeatIndicator(getRepeatSetting());

                    // The loaded list is written back at once, so the stored copy carries the
                    // current modes and index.
                    savePlaylistState();

                    // isPlayingThisList was decided against the previous list, so this hand-over
                    // covers a service that played the old version of this playlist or had none.
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Otherwise, we have to expand all the titles.
                requestExpandPlaylist();
            } else if ("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, minus the save: requestExpandPlaylist asks the manager
                // to save after expanding.
                boolean isPlayingThisList = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleSetting();

                Playlist loadedPlaylist = Audio30918_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAudioListToNew(playlist);
                    setupRecycler();
                    setShuffleIndicator(getShuffleSetting());
                    updateRepeatIndicator(getRepeatSetting());

                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager left no playlist in its slot, so the
                // refresh action becomes usable again.
                hideRefreshProgress();
            } else if ("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // This is called when we have successfully saved the playlist
                // to its stored file.
            } else if ("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws on a name that is not a PlaylistStatus. Only a failed
                // expansion stops the spinner here; other errors leave the UI as it is.
                String statusString = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private CacheStatusTask cacheStatusTask;

    /**
     * Brings cache entries in line with the cached files and the audio service. doInBackground
     * runs on a worker thread and returns whether any entry changed; onPostExecute runs on the
     * main thread and redraws the list only then. Every step reads through owner, so it must
     * reference the activity before execute is called.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio30918 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is checked without a playlist and a cache service; the result is then false
            // and the list isn't redrawn.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean onWifi = ConnectivityChecker.isOnWifi();
                boolean allowDownloads = ConnectivityChecker.isConnected();

                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, serviceItem is AudioItem.empty(), and
                    // isSameTrack is then expected to match no entry of this list.
                    AudioItem serviceItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // isCancelled is checked before each item, so the cancel(true) from onStop
                        // ends the loop between items rather than after the whole list.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameTrack(serviceItem);

                            if (owner.cacheService.contains(uri)) {
                                // Off Wi-Fi the saved test below is true for every saved item,
                                // because onWifi is false, so each one is marked unsaved; on Wi-Fi
                                // only those whose cached file is missing are.
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // A saved item whose cached file is not available is no longer saved.
                                if (cacheItem.saved && !(onWifi && owner.isCachedFileAvailable(uri))) {
                                    owner.cacheService.setSaved(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only while a connection is reported,
                                // and only for downloadable items that are not live streams; an
                                // entry found PLAYING or STREAMING while the service is on another
                                // track is reset to STOPPED.
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart the queued download.
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Item is marked as playing in the cache but the service plays another one.
                                    if (!sameList || !sameItem) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The entry of the track the service is on gets STREAMING, PLAYING or
                            // PAUSED to match the service; when the service is neither playing nor
                            // paused the entry's state is left untouched. This branch and the
                            // reset to STOPPED above never apply to the same item.
                            if (sameList && sameItem) {
                                // Sync cache status and service.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved flag is checked; play states in
                    // the cache are left as they are.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).saved
                                    && !(onWifi && owner.isCachedFileAvailable(uri))) {
                                owner.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Nothing is redrawn after a cancel, when no entry changed, or once the recycler is
            // gone.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recycler != null) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the service's position into a newly loaded or expanded list, then hands the list to
     * the service. Both callers assign the new list to playlist first, so playlist and newlist are
     * the same object here.
     */
    private void syncAudioListToNew(Playlist newlist) {
        if (audioService != null && newlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareComparison();

                // When the service holds another list, find its current track and
                // set that index in the new list.
                if (!serviceList.matches(playlist)) {
                    // When the service list neither matches the new one nor is the same playlist,
                    // the method returns: the service keeps playing its own list and nothing is
                    // handed over.
                    if (!serviceList.isSamePlaylist(newlist)) {
                        return;
                    }

                    // The service list's current index is reused as is when the item there is the
                    // service's current item; otherwise the new list is searched for that item,
                    // and by its URI if the item itself isn't found. For example, a service list
                    // at index 4 whose item there is not the service's current track gives way to
                    // newlist.indexOf of that track.
                    int newIndex = serviceList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            // Search the new list by item first, then by URI.
                            newIndex = newlist.indexOf(currentServiceItem);
                            if (newIndex == -1) {
                                newIndex = newlist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves its current index
                    // unchanged.
                    if (newlist.isValidIndex(newIndex)) {
                        newlist.setCurrentIndex(newIndex);
                    }
                }

                // Copying the service's state lets saveListPosition store it under playerState
                // together with the current track.
                newlist.playerState = audioService.getState();
            }

            // Also reached when the service had no list, so a first load hands the list over too,
            // with startPosition reset to 0.
            audioService.setPlaylist(newlist);
            audioService.startPosition = 0;
        }
    }

    // Whether the cached file for this URI exists.
    private boolean isCachedFileAvailable(String uri) {
        // The URI is checked before the File is built, so null or empty URIs never reach
        // getPath.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Builds the sharing text for one item: title, then the non-empty fields among artist, album
     * and year in parentheses, then the URI when showsUri is true, all wrapped in the listening_to
     * string. For example, title Track 1 with artist Reader and album Collection gives Track 1
     * (Reader, Collection) inside listening_to.
     */
    private String getListeningText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                // if item has artist, album, or year information, add it in the format below:
                //
                // title(artist, album, year)
                // title(artist, album)
                // title(artist, year)
                // title(album, year)
                // title(artist)
                // title(album)
                // title(year)
                //
                // The idea is to include what we have but no more. If there's no other info,
                // then don't display the empty parens.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // With showsUri the URI follows after a space; nowPlaying is never empty here,
                // since this branch needs a title.
                if (item.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the URI alone is used; showsUri isn't consulted then, so the URI
                // is not added twice.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }

        // A null item yields an empty string, so the caller falls back to the app name.
        String shareNowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return shareNowPlaying;
    }

    /**
     * Last step before a sound is set: makes sure the storage permission is held, then calls
     * setAsSound. The request is stored first because the permission answer arrives in
     * onRequestPermissionsResult, which takes the track from pendingIndex; mediaType is also the
     * request code, so it has to be one of the three CONTEXT_MENU_GROUPID_SET_* values.
     */
    private void handleSaveRequest(int mediaType, int index) {
        pendingType = mediaType;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog requests the permission only on OK; Cancel, back and
                // outside taps clear the pending request and nothing else happens.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio30918.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mediaType);
            }
        } else {
            // All is well already - do it.
            switch (mediaType) {
                // Permission already held: the sound is set at once and the pending request
                // cleared. A mediaType outside the three cases sets nothing but is cleared all the
                // same.
                case CONTEXT_MENU_GROUPID_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_GROUPID_SET_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_GROUPID_SET_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings before a track becomes a sound. OK opens the
     * system screen for this package; its result reaches onActivityResult under
     * REQUEST_WRITE_SETTINGS_CODE, which re-checks canWriteSettings and continues with
     * handleSaveRequest using the stored pending values, so they are left set on OK.
     */
    private void requestWriteSettings(int mediaType, int index) {
        pendingType = mediaType;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.cyrevik.souratealbaqarah"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Asks the manager service to read the stored playlist file; it answers with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter leads to a full expansion. maxAge is in milliseconds:
     * 24 * 60 * 60 * 1000 gives 86,400,000, one day.
     */
    private void requestLoad(long maxAge) {
        // Start the playlist manager service to load the saved playlist.
        Intent managerIntent = new Intent("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.LOAD", null, Audio30918.this, Audio30918_PlaylistManager.class);
        managerIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Start the service. The service will handle everything from here.
        startService(managerIntent);
    }

    // This variable says whether this activity is getting ready to play a track.
    private boolean autoPlayPending = false;

    // The last bad HTML location, so it is not fetched again.
    volatile String lastBadHtml;

    // The item whose track info is being fetched, and the task fetching it.
    AudioItem pendingItem;
    /**
     * Running track info lookup, kept so the progress dialog's cancel can stop it; showTrackInfo
     * and clearTrackInfoTask set it back to null when the lookup ends.
     */
    TrackInfoTask infoTask;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and onSaveInstanceState and onCreate carry them across recreation so a
     * reopened dialog shows the same text and scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int scrollY;

    /**
     * Given to each playlist this activity builds, whether from resources in onCreate or as the
     * skeleton in requestExpandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio30918/playlist_280817_62321_30918";
    private static final String PLAYLIST_FILENAME = "Audio30918_playlist.json";

    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    // Whether the playlist can be expanded.
    private boolean playlistExpandable;

    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Shuffle and repeat live in this named file under PLAYLIST_MODE and REPEAT_MODE, while the
     * list position goes to the activity's own getPreferences file.
     */
    private static final String PREFERENCES_FILENAME = "com.cyrevik.souratealbaqarah.AudioActivity";

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30918_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The stored name wins and defaults to OFF when absent; a name that isn't a RepeatMode
     * constant makes valueOf throw. The playlist, then the service, then OFF are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatSetting() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            repeat = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same lookup as getRepeatSetting for the shuffle mode, stored under PLAYLIST_MODE and
     * defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleSetting() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            shuffle = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Stores the first fully visible row, and the playlist's player state and current track, in
     * the activity's preferences; setupRecycler scrolls back to that row. commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example on an empty list or
            // when one row is taller than the list; 0 is stored then.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is known, a playlist is loaded and isSamePlaylist says the service
     * holds this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings right comes with installation, so no system screen is
     * needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service counts as a phone, so the ringtone entry stays in the menu; only
     * a reported phone type of NONE hides it.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private MenuItem refreshItem;
    /**
     * Set when the spinner is requested before onCreateOptionsMenu has found the refresh item;
     * onCreateOptionsMenu starts the spinner then. The flag survives recreation through the
     * instance bundle.
     */
    private boolean startProgressWhenReady;

    private void showRefreshProgress() {
        // If we have the refresh button, start the progress right away, otherwise, set a boolean flag.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private void hideRefreshProgress() {
        // If we have the refresh button, stop the progress right away, and clear the flag.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-reads the bar from the layout each call, because onStop clears seekBar. The bar is
     * enabled only while the service plays this playlist; then its maximum is the track duration,
     * the times and title are refreshed, the drag listener is attached again and the play and
     * pause buttons follow the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack and onStop clear titleView, which marks that the title must be
                    // fetched from the service again.
                    if (titleView == null) {
                        setTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Scheduling happens only while playing; a paused track keeps its position
                    // without ticking.
                    if (audioService.isPlaying()) {
                        // Start the timer once a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Handle the user moving the seekBar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only touches count as seeks: the setProgress calls from progressUpdater
                        // and the receivers also reach this callback, but with fromUser false, so
                        // they don't loop back into seekTo. A drag while another list plays moves
                        // just the label.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while isPlaying is true and the service
     * holds this playlist, play in every other case. For example, Preparing for another activity's
     * list still shows play here. The buttons are looked up on first use if onCreate didn't find
     * them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Stops the blinking and leaves the current time shown.
    private void stopBlinking() {
        // If currentTimeView hasn't been looked up yet, the timer isn't stopped either.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null location counts as known bad, so a live item without a URI goes straight to the empty
     * info dialog.
     */
    private boolean differsFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Fills in the track info fields and shows the track info dialog.
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The task and pending item are cleared in the calling thread at once, so a cancel of the
        // progress dialog afterwards finds no task to cancel; everything that touches dialogs is
        // posted to handler to run on the main thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog destroys the progress dialog rather than hiding it, so the next
                    // lookup builds a fresh one through onCreateDialog.
                    removeDialog(TRACK_INFO_GETTING_DIALOG);

                    // Info counts as empty only when it is the very TrackInfo2.empty() object;
                    // such info, or null, shows just the playlist title and no stream block.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String title = trackInfo.getSongTitle();
                        // getSongTitle must not return null; a non-empty song title is added below
                        // the item title after a blank line.
                        if (title.length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // The stream block lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        trackShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows; only title, stream block and description can appear.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    scrollY = 0;
                    showingTrackInfo = true;
                    // The fields above must be set before showDialog, since onPrepareDialog copies
                    // them into the dialog views each time it is shown.
                    showDialog(TRACK_INFO_DIALOG);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /** The track-info helpers' first step: the lookup is over. */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    /** The track-info helpers' second step: a fresh info dialog starts at its top. */
    void resetTrackInfoScroll() {
        scrollY = 0;
    }

    /** The track-info helpers' third step: no item is waiting for its info any more. */
    void clearPendingTrackInfoItem() {
        pendingItem = null;
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever icon the button has; the other modes reset
     * the icon and use the inactive tint. A null mode makes the switch throw.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the indicator and the stored
     * preference, in that order. SEQUENTIAL only records the mode; neither list is reordered back
     * by this method. A toast appears only when a message is given, so the menu calls stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports a different order
                // from the local list, and always when there is no local list.
                boolean shuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }

        setShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
     * and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter while the local playlist field is set directly;
     * the mode is then drawn and stored under REPEAT_MODE so getRepeatSetting returns it next
     * time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, so callers switch on the button code; back and
        // outside taps go to the cancel listener instead, and both paths must clear any pending
        // state.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Picks the control colors: -1 takes the text color of the toolbar theme, any other value is
     * used directly. The inactive color is derived from it when a toolbar theme exists; for
     * example, with -1 and no toolbar theme, activeColor keeps its previous value and
     * inactiveColor equals it. Called from onCreate and again from onToolbarSwatchReady.
     */
    private void applyColors(int color) {
        // -1 means: take the color from the toolbar theme.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // Shuffle and repeat show the contrast color while off. Without a toolbar theme they
            // share the active color.
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators keep the color of the mode they show.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators are tinted from the stored modes, so a color change doesn't make an
        // active mode look inactive.
        if (imageView != null) {
            imageView.setColorFilter(getShuffleSetting() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(getRepeatSetting() != Playlist.RepeatMode.OFF ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: mounted external storage, a loaded playlist, a valid index, not a live
     * stream, and for ringtones a phone device. Each failure shows its own long toast; only when
     * all pass is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service reports back by broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes index current in the local list, then sends the list and index to the service through
     * a play intent. The item comes from the adapter, so nothing is sent before setupRecycler has
     * attached one or when the index yields no item. When the service isn't bound yet, the same
     * intent is used to bind, and onServiceConnected refreshes the bar instead of updateSeekBar
     * here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                // Always send the playlist and the selected index just in case the service doesn't receive it otherwise.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                // The play action and class are taken from the service object, and TRACK_INDEX
                // carries the row to start.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", index);

                startService(startIntent);

                // Reset this so our receiver knows to ask it to get a new one.
                titleView = null;

                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types have names; setAsSound passes nothing else, and any
     * other value throws.
     */
    private String getTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved with
     * the instance state.
     */
    private void setTitle(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Starts a full rebuild of the playlist. The manager's static slot is primed with a skeleton
     * built without tracks, carrying id, source, modes and owner class; the manager fills in
     * tracks from the four resource arrays passed by id, saves the result, and answers with
     * PLAYLIST_EXPANDED or ERROR. The spinner shown here is hidden by either answer.
     */
    private void requestExpandPlaylist() {
        // Now start the playlist manager service. This time we expand the titles.
        Intent managerIntent = new Intent("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio30918_PlaylistManager.class);

        // Preinitialize the static variable with the playlist and let the manager fill in the details.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleSetting();
        expander.repeatMode = getRepeatSetting();
        expander.ownerClassName = getClass().getName();

        Audio30918_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30918_track_files);
        managerIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30918_track_titles);
        managerIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30918_track_descriptions);
        managerIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30918_track_types);
        managerIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING makes the manager store the result itself, so the PLAYLIST_EXPANDED
        // branch needs no savePlaylistState call.
        managerIntent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service. The service will handle everything from here.
        startService(managerIntent);
        showRefreshProgress();
    }

    /**
     * Attaches the list adapter on first use, with this activity as context and as track action
     * and menu listener, and later only swaps its playlist. It then scrolls to the row saved by
     * saveListPosition and runs a pending autoplay.
     */
    private void setupRecycler() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio30918));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                // Scroll to the saved item.
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts track 0 only when the service is stopped, or paused on another
                // list; a service paused on this list is left alone. The flag is cleared either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The manager reads the list from its static slot when it handles SAVE, so the slot is set
     * before startService.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.action.SAVE", null, this, Audio30918_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Hand the playlist to the manager.
        Audio30918_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Set while the activity is being recreated for a configuration change.
    private boolean retainingConfig;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog refreshes it on every show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_GETTING_DIALOG = 3;

    /**
     * Saves the track info state and the refresh flags. A pending item marks a lookup still in
     * progress; the live scroll offset of the info dialog is read so a recreated dialog opens at
     * the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
     */
    private boolean needRefreshAction;

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist. A manager
     * already loading or expanding is left to finish; otherwise an expandable list is loaded from
     * its saved file and any other list is built directly from the resource arrays. The restore
     * has to come first because showingTrackInfo and autoExpanded choose the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio30918_activity_title);

        boolean autoExpanded = false;

        // Hook up all UI elements and any event listeners.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The control bar lives in a ViewStub and is inflated here; the button lookups below find
        // its views only after inflate.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View myView = musicControls.inflate();
            if (myView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set the linear layout manager.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its own size doesn't depend on the adapter's contents.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The app name is resolved once; both share actions fall back to it when there is no track
        // text.
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getNameResId(this);
        }

        // Only changing configuration?
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_7_HTML);

            pendingItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            // autoExpanded is true when a lookup was pending or the info dialog was open, which
            // makes the load request below pass 0 instead of the one-day limit.
            autoExpanded = pendingItem != null ? true : showingTrackInfo;

            // Restore members.
            trackTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            scrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // The restored title is shown at once, before the service reconnects and sends fresh
            // text.
            if (statusText != null) {
                setTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);

            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        }

        // Autoplay is off for every fresh start and recreation; onServiceConnected and
        // setupRecycler only act on it when set.
        autoPlayPending = false;

        // While the manager is still busy, no new request is sent; its broadcast will deliver the
        // list. The expandable flags are computed only on a fresh start, since a recreation
        // restored them from the bundle.
        if (Audio30918_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same value.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio30918_track_types, R.array.Audio30918_track_files);
            }

            // Only an expansion shows the spinner; a plain load finishes without one.
            if (Audio30918_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio30918_track_types, R.array.Audio30918_track_files);
            if (playlistExpandable) {
                // Request the saved playlist; a saved playlist older than a day counts as not loaded.
                needRefreshAction = true;

                requestLoad(!showingTrackInfo && !autoExpanded ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A list that can't be expanded is built on the main thread from the four resource
                // arrays and shown at once, without the manager service.
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        R.array.Audio30918_track_files,
                        R.array.Audio30918_track_titles,
                        R.array.Audio30918_track_descriptions,
                        R.array.Audio30918_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleSetting();
                tracksBuilder.repeatMode = getRepeatSetting();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                setupRecycler();
            }
        }

        // Volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start any ad.
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the rotation for layout information.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors are used until onToolbarSwatchReady supplies its own.
        applyColors(-1);
    }

    /**
     * -1 for mutedColor means no muted color: the control bar keeps its background and only
     * applyColors runs, which treats a -1 primaryDarkColor as a request for the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int primaryDarkColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(primaryDarkColor);
    }

    /**
     * Builds the two managed dialogs once each. The info dialog's inflated view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it; closing it with OK or
     * cancel clears showingTrackInfo, so a recreation won't reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_GETTING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel acts only while a lookup runs; once showTrackInfo has cleared
                        // infoTask, the dialog is already being replaced.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_GETTING_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Undoes onStart: saves the list if needed, stops the cache task, ends the blinking, unbinds,
     * unregisters the receivers and forgets the cached views, so the next onStart looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is sent while the manager is saving or expanding; an expansion started by this
        // activity saves its own result.
        if (playlistExpandable && !Audio30918_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // The state broadcasts that stop the blink end here; onServiceConnected starts it again.
        stopBlinking();

        // Unbinding resets bindingRequested so the next onStart binds again. A bind still pending,
        // or one whose service went away, is released too.
        if (serviceBound || bindingRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView is cleared as well, so updateSeekBar sets the title from the service after the
        // next start.
        titleView = null;
        seekBar = null;

        // Stops the spinner and clears startProgressWhenReady, so onCreateOptionsMenu won't
        // restart it.
        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the recycler index (only if the layout manager exists).
        saveListPosition();

        // retainingConfig is true only between onRetainCustomNonConfigurationInstance and the next
        // onPause.
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private int rotation = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service, registers the three receivers and refreshes the bar; each step is
     * guarded, so an onStart without a matching onStop does no double work.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // If we haven't started running, then bind to the audio service.
        if (!serviceBound && !bindingRequested) {
            // START with player type 0 goes to AudioService; BIND_AUTO_CREATE creates it when it
            // isn't running, and the connection callback finishes the sync.
            bindingRequested = true;
            Intent startIntent = new Intent("com.cyrevik.souratealbaqarah.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);

            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30918.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is never cleared, so on a restart it still holds the earlier reference and
        // the bar can be refreshed before the new connection callback arrives; on the first start
        // it is null and the bar stays disabled.
        updateSeekBar();
    }

    /**
     * The request code is the pendingType given to requestPermissions, so the three group ids
     * select the sound type and pendingIndex the track. An empty grantResults, as for an
     * interrupted request, sets nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        switch (requestCode){
            case CONTEXT_MENU_GROUPID_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_GROUPID_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_GROUPID_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            // The decision rests on a fresh canWriteSettings check, not on resultCode. On success
            // the storage step runs next through handleSaveRequest with the stored request.
            if (canWriteSettings()) {
                // Continue with setting the sound.
                if (pendingType != -1 && pendingIndex != -1) {
                    handleSaveRequest(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        // Make sure we always call the super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only for an expandable list: the ad is refreshed and the last manager status decides the
     * next step. EXPANDED starts a new expansion, SAVED a load with the one-day limit; any other
     * status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Refresh the ad.
            AdManager.refresh();

            // Expand again, or load the saved playlist.
            PlaylistStatus status = Audio30918_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries act only with a loaded playlist; without one they fall through to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.share: {
                String currentlyPlaying = "";

                // Share the service's current track, or else the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    // The service's now-playing text is shared unless it is empty or equals
                    // no_track; the current item's URI follows when showsUri is true.
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentlyPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (currentlyPlaying.length() > 0) {
                            currentlyPlaying += " ";
                        }

                        currentlyPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the playlist's current item is described by
                    // getListeningText.
                    currentlyPlaying = getListeningText(playlist.getCurrentItem());
                }

                // When there is nothing to describe, the share text is a listening_to line with
                // the app name.
                String shareText = currentlyPlaying.length() == 0 ?
                        getString(R.string.listening_to, AppNameResolver.getName(this, appNameResId)) :
                        currentlyPlaying;

                // Send the share Intent.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.refresh: {
                // Save list position before changing playlist object.
                saveListPosition();

                // The list position was saved first so setupRecycler can scroll back once the
                // expanded list arrives.
                requestExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            default:
                break;
        }

        // Let normal processing occur.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context menu items carry their action in the group id and the track index in the item id.
     * The first three values are also permission request codes and are matched in
     * onRequestPermissionsResult; groups 12 and 15 are matched as plain numbers in
     * onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUPID_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUPID_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUPID_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUPID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUPID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUPID_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUPID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ACTION_GROUPID_PLAY = 14;
    private static final int CONTEXT_MENU_ACTION_GROUPID_PAUSE = 16;
    private static final int CONTEXT_MENU_ACTION_GROUPID_STOP = 17;
    private static final int CONTEXT_MENU_GROUPID_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_GROUPID_DELETE_CACHED_FILE = 19;

    /**
     * Builds the menu for one row. Each item's id is the track index, which onContextItemSelected
     * reads back. An invalid index leaves the menu empty; a null item gets the generic title and
     * no track info entry, but the sound and share entries are still added.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_GROUPID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // Still set the parent menu's title to some value.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone device; notification and alarm depend only on
            // their flags.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_GROUPID_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuItemEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean evtHandled = false;

        // The menu item ID is the track index set in onCreateTrackMenu; -1 is ignored.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUPID_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sounds go through two gates: write-settings first, through
                        // requestWriteSettings and onActivityResult, then storage through
                        // handleSaveRequest.
                        if (canWriteSettings()) {
                            handleSaveRequest(CONTEXT_MENU_GROUPID_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUPID_SET_RINGTONE, trackIndex);
                        }
                    }
                    evtHandled = true;
                    break;

                case CONTEXT_MENU_GROUPID_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSaveRequest(CONTEXT_MENU_GROUPID_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUPID_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    evtHandled = true;
                    break;

                case CONTEXT_MENU_GROUPID_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSaveRequest(CONTEXT_MENU_GROUPID_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUPID_SET_ALARM, trackIndex);
                        }
                    }
                    evtHandled = true;
                    break;

                // The share text is built the same way as for the toolbar share, falling back to
                // the app name when the item yields nothing.
                case CONTEXT_MENU_GROUPID_SHARE:
                    if (shareMenuItemEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = getListeningText(audioItem);

                                String shareText = nowPlaying.length() == 0 ?
                                        getString(R.string.listening_to, AppNameResolver.getName(this, appNameResId)) :
                                        nowPlaying;
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    evtHandled = true;
                    break;

                case CONTEXT_MENU_GROUPID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_GETTING_DIALOG);
                        }
                    }
                    evtHandled = true;
                    break;

                case CONTEXT_MENU_GROUPID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // With the cache service bound the download starts directly; otherwise
                            // an intent starts the cache service. In both paths the third argument
                            // and the AUTOPLAY extra are true here, and false for group 12.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // Start the download service.
                                Intent downloadIntent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    evtHandled = true;
                    break;

                case 12:
                    // Download without playing.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    evtHandled = true;
                    break;

                case CONTEXT_MENU_GROUPID_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    evtHandled = true;
                    break;

                // Groups 14 and 15 both start the row's track through playTrack.
                case CONTEXT_MENU_ACTION_GROUPID_PLAY: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    evtHandled = true;
                }
                break;

                case 15: {
                    // Play the track as well.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    evtHandled = true;
                }
                break;

                case CONTEXT_MENU_ACTION_GROUPID_PAUSE:
                    if (audioService != null && playlist != null) {
                        // If this is the same list, pause the service.
                        boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        // isCurrentIndex is evaluated only when the service plays this list, since &&
                        // stops at the first false, and the command is sent only if both hold.
                        if (sameItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    evtHandled = true;
                    break;

                // Stop, like pause, is sent only when the service plays this list and the row is
                // its current track; any other row is ignored.
                case CONTEXT_MENU_ACTION_GROUPID_STOP:
                    if (audioService != null && playlist != null) {
                        // If this is the same list, stop the service.
                        boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (sameItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    evtHandled = true;
                    break;

                // With the row playing in the service, playback rewinds to 0 and the cached
                // progress is reset; otherwise only the cached progress is reset, and only with a
                // bound cache service. The list is redrawn whenever something was reset.
                case CONTEXT_MENU_GROUPID_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        // If the service is playing this item, rewind it as well;
                        // otherwise only the cache is adjusted.
                        if (sameItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }

                        if (updated) {
                            // Show the 0 progress bar on the right list item.
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    evtHandled = true;
                    break;

                // The cached file is deleted directly when the cache service is bound, or through
                // a DELETE intent that starts it.
                case CONTEXT_MENU_GROUPID_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    evtHandled = true;
                    break;

                default:
                    evtHandled = false;
                    break;
            }
        }

        return evtHandled || super.onContextItemSelected(item);
    }

    /**
     * Builds the options menu: the share action is pinned to the toolbar or removed, and the
     * refresh item is kept only when needRefreshAction is set, in which case a spinner requested
     * earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshItem is kept for showRefreshProgress and hideRefreshProgress; the else branch
            // nulls it so they fall back to the flag.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the control bar. Play hands the playlist and its current index to a known service
     * first; prev and next go to the service only when it plays this list, and otherwise just move
     * the local current index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Always send the playlist and the selected index just in case the service doesn't receive it otherwise.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the index sent is 0.
                        startIntent.putExtra("com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);

                        startService(startIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                case R.id.indicator_shuffle:
                    if (getShuffleSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatSetting();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }

                    break;
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes are ignored; any other index goes to playTrack.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored fields into the views;
     * for the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView;
                View view;
                TextView textView;

                // An empty or null title shows the track_has_no_title text.
                titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleTextView.setText(trackTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each of artist, album, year, stream and description shows its heading, separator
                // line and text together, or hides all three when the field is empty.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistViewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (artistViewLine != null) artistViewLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (artistViewLine != null) artistViewLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                View albumViewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (albumViewLine != null) albumViewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (albumViewLine != null) albumViewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                View yearViewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (yearViewLine != null) yearViewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (yearViewLine != null) yearViewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (shoutcastViewLine != null) shoutcastViewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (shoutcastViewLine != null) shoutcastViewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionViewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (descriptionViewLine != null) descriptionViewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout has measured the new text;
                        // scrollY is 0 for a fresh dialog and the saved offset after recreation.
                        // It is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (descriptionViewLine != null) descriptionViewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_GETTING_DIALOG) {
            // Three lookups exist: live streams fetch an HTML page, asset files are read through
            // an AssetFileDescriptor, other files through RemoteTrackInfoLoader. Each result goes
            // back through a listener or callback holding this activity and the item.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A stream. Download the HTML page and parse it.
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingItem = item;
                        Audio30918TrackInfoListener listener = new Audio30918TrackInfoListener(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // A location that already failed, or a null one, gets the empty info
                        // dialog without a new fetch.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // A file. Read its info from the asset or the remote URL.
                    pendingItem = item;
                    Audio30918TrackInfoCallback trackInfoCallback = new Audio30918TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder, when set and non-empty, is prefixed to the asset
                            // path: folder a and uri b.mp3 open a/b.mp3.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // When the asset can't be opened, the lookup state is cleared and the
                            // failure is passed on through a posted Audio30918TrackInfoRunnable.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio30918TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(trackInfoCallback);
                        infoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item nothing is looked up and Audio30918TrackInfoErrorRunnable
                // is posted instead.
                if (handler != null) {
                    handler.post(new Audio30918TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; the repeat entry defaults to off
     * before the switch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            SubMenu submenu = shuffleSubmenu.getSubMenu();
            if (submenu != null) {
                // Every shuffle mode other than SEQUENTIAL checks the on entry.
                int shuffleItemId = getShuffleSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            SubMenu submenu = repeatSubmenu.getSubMenu();
            if (submenu != null) {
                int repeatItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatSetting();
                switch (mode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = submenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
