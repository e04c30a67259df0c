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
import android.text.format.DateUtils;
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

public class Audio30920 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackActionListener, AudioListAdapter.OnTrackMenuListener
{
    /**
     * Named preferences file that holds only the shuffle and repeat modes; every mode read and
     * write goes through it, while scroll position and player state go to the activity's own
     * getPreferences file instead.
     */
    private static final String WRITE_SETTINGS_PREFS_NAME = "com.cyrevik.souratealbaqarah.AudioActivity";

    /**
     * Both keys store an enum constant's name() and are read back with valueOf, so a stored name
     * that is no longer a constant of the enum would make valueOf throw IllegalArgumentException.
     */
    private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";

    /**
     * Request code for the system write-settings screen started with startActivityForResult; it
     * differs from the three storage request codes, so onActivityResult can tell this result
     * apart.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Request codes for the storage permission request; each also names the kind of sound to set,
     * which is why pendingRequestCode alone decides the sound when the permission answer comes
     * back.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    // Ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * getRingtoneTypeName accepts only these three values and throws for any other, so a new type
     * needs a case there as well as here.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Context menu group ids: each menu entry uses its action as the group and the track index as
     * the item id, and onContextItemSelected reads both back, so these values must not collide
     * with the cache and playback groups below.
     */
    private static final int RINGTONE_CONTEXT_MENU_TYPE = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_TYPE = 2;
    private static final int ALARM_CONTEXT_MENU_TYPE = 3;
    private static final int SHARE_CONTEXT_MENU_TYPE = 4;
    private static final int VIEW_TRACK_INFO_CONTEXT_MENU_TYPE = 6;

    /**
     * Further context menu groups handled by onContextItemSelected; like the types above, their
     * item id is the track index the action applies to.
     */
    private static final int CACHE_CONTEXT_MENU_GROUP = 11;
    private static final int CACHE_NOPLAY_CONTEXT_MENU_GROUP = 12;
    private static final int STOP_CACHING_CONTEXT_MENU_GROUP = 13;
    private static final int PLAY_CONTEXT_MENU_GROUP = 14;
    private static final int PLAY_PAUSED_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_CONTEXT_MENU_GROUP = 17;
    private static final int START_FROM_BEGINNING_CONTEXT_MENU_GROUP = 18;
    private static final int DELETE_CACHED_FILE_CONTEXT_MENU_GROUP = 19;

    /**
     * Ids passed to showDialog: GET_TRACK_INFO_DIALOG is the progress dialog shown while a lookup
     * runs, TRACK_INFO_DIALOG the dialog that shows its result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Swatch color received in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarSwatchColor;

    /**
     * -1 means the app name resource is not resolved yet; onCreate resolves it once and the share
     * texts use it as their fallback.
     */
    int appNameResId = -1;

    /**
     * Last text written to the track title view, kept even when the view is missing; it is saved
     * and restored across recreation and compared with the no_track string to decide whether a
     * stop should clear the title.
     */
    private String statusText;

    /**
     * -1 in both means no request is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Both fields are set together before any permission step and reset together to -1 when a step
     * is refused, cancelled or completed.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the shown text
     * instead of queueing a toast per change.
     */
    private Toast toast = null;
    /**
     * Placeholder colors that applyThemeColors replaces in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every command path checks it for null
     * first, since commands can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
     * serviceStarted records that bindService has been called, so onStart does not bind a second
     * time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list shown by the adapter; it may be replaced by a loaded or expanded playlist, or by
     * the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * When true, the next adapter refresh or service connection starts track 0 and clears the
     * flag; onCreate sets it false.
     */
    private boolean needsRefresh;

    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the track resource arrays need expansion; it decides whether the list is loaded and
     * saved through the playlist manager, whether onRestart refreshes it and whether onStop saves
     * it.
     */
    private boolean playlistExpandable;

    /**
     * Whether the options menu keeps its refresh item; saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has none or does not
     * exist yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;

    /**
     * The track info dialog's state and texts; all of them are written in onSaveInstanceState and
     * read back in onCreate, so the dialog can be shown with the same contents and scroll position
     * after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is in progress; non-null means a fetch is pending, and it is saved as
     * a Parcelable so the fetch can start again after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream whose info page is not to be fetched again; differsFromLastBadHtml
     * compares against it, and it is volatile because background tasks may touch it.
     */
    volatile String lastBadHtml;

    /**
     * Set when cacheConnection connects; menu actions fall back to starting AudioCacheService with
     * an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore pendingTask;

    /**
     * Created while the activity is being built, so posted runnables run on the UI thread; track
     * info results are handed over through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Background cache reconciliation task, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Toggled by the blinker on each tick to show or hide the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is available.
     */
    private int rotation = -1;

    /**
     * Feature switches for the share option and each track menu entry; each menu entry is added
     * only when its switch is on, and its action is ignored when off.
     */
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Static, so one ParentChecker is shared by every instance of this activity.
     */
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor()
    { return false; }

    @Override
    protected void setContentView()
    { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isDetailActivity()
    { return false; }

    /**
     * Delegates to the shared ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled()
    { return true; }

    @Override
    protected String getActivityTitleForAnalytics()
    { return getString(R.string.Audio30920_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics()
    { return "Audio"; }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * WRITE_SETTINGS_PERMISSION_REQUEST comes back from the system write-settings screen. If access
     * is now granted, the saved request goes on to the storage step with the same code and track
     * index; otherwise both pending fields are dropped. The result code is not consulted; only
     * canWriteSettings decides.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
            {
                if (canWriteSettings())
                {
                    // Both values must still be set: a request dropped by a cancel or the negative
                    // button has already reset them to -1, so nothing goes on.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {   // Permission denied
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } break;
        }
        // super is called for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons; with no bound service, play, pause and stop do nothing,
     * while previous and next still move the local selection.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first hands this screen's playlist to the service and clears
                    // startPosition, then asks it to play the list's current index, or index 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is playing this list the command goes to the service; otherwise
                // only the local selection moves and the adapter redraws, so the next play starts
                // from the new index.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                    else
                    { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                    else
                    { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode rather than the playlist's field, so it stays
                // right when no playlist has loaded yet.
                if (getShuffleModeFromPrefs() == Playlist.ShuffleMode.SEQUENTIAL)
                { setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); }
                else
                { setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatModeFromPrefs();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    } break;
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    } break;
                }
            }
        }
    }

    /**
     * Builds the per-track menu; every entry carries its action as the group id and trackIndex as
     * the item id, which onContextItemSelected reads back, and an invalid index leaves the menu
     * empty.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // The info entry is offered only when the item exists; without one the header
                // falls back to a generic title.
                menu.setHeaderTitle(item.title);
                menu.add(VIEW_TRACK_INFO_CONTEXT_MENU_TYPE, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            { menu.setHeaderTitle(R.string.audio_context_menu_title); }

            // The ringtone entry also needs telephony, since isPhoneCapable is false on devices
            // whose phone type is none.
            if (ringtoneMenuEnabled && isPhoneCapable())
            {
                menu.add(RINGTONE_CONTEXT_MENU_TYPE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(NOTIFICATION_CONTEXT_MENU_TYPE, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(ALARM_CONTEXT_MENU_TYPE, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled)
            {
                menu.add(SHARE_CONTEXT_MENU_TYPE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index chosen in the menu and the group id the action; an id of -1
     * skips every action and passes the item to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                case RINGTONE_CONTEXT_MENU_TYPE:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // Write-settings access comes first, then storage access; both paths end
                        // in startSetRingtoneService with the sound kind taken from the request
                        // code.
                        if (canWriteSettings())
                        { requestStoragePermissionThenSet(PERMISSION_REQUEST_RINGTONE, trackIndex); }
                        else
                        { requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex); }
                    }
                    // Marked handled even when the entry is switched off, so super never sees
                    // these groups.
                    handled = true;
                } break;
                case NOTIFICATION_CONTEXT_MENU_TYPE:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        { requestStoragePermissionThenSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex); }
                        else
                        { requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex); }
                    }
                    handled = true;
                } break;
                case ALARM_CONTEXT_MENU_TYPE:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        { requestStoragePermissionThenSet(PERMISSION_REQUEST_ALARM_SOUND, trackIndex); }
                        else
                        { requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex); }
                    }
                    handled = true;
                } break;
                case SHARE_CONTEXT_MENU_TYPE:
                {
                    if (shareContextEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem sendItem = playlist.getItem(trackIndex);
                            if (sendItem != null)
                            {
                                // An item with neither title nor URI gives an empty text, which is
                                // replaced by the listening_to text with the app name.
                                String shareMessage = buildNowPlayingText(sendItem);
                                if (shareMessage.length() == 0)
                                {
                                    shareMessage =
                                            getString(R.string.listening_to, AppNameResolver.getName(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else
                            { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
                        }
                        else
                        { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                        if (sendIntent != null)
                        { startActivity(sendIntent); }
                    }
                    handled = true;
                } break;
                case VIEW_TRACK_INFO_CONTEXT_MENU_TYPE:
                {
                    if (playlist != null)
                    {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null)
                        {
                            infoItem.type.isLive();
                            // Storing the item before showDialog matters: onPrepareDialog reads
                            // gettingTrackInfoItem to start the lookup.
                            gettingTrackInfoItem = infoItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                } break;
                case STOP_CACHING_CONTEXT_MENU_GROUP:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null)
                        { cacheService.cancelDownload(cacheItem.uri); }
                    }
                    handled = true;
                } break;
                case CACHE_CONTEXT_MENU_GROUP:
                case CACHE_NOPLAY_CONTEXT_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams can be cached.
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive())
                        {
                            if (cacheService != null)
                            { cacheService.download(cacheItem.uri, false, (item.getGroupId() == CACHE_CONTEXT_MENU_GROUP)); }
                            else
                            {
                                // Without a bound cache service the same request is sent as an
                                // intent, with the source URI and the autoplay flag as extras.
                                Intent intent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY",
                                        (item.getGroupId() == CACHE_CONTEXT_MENU_GROUP));
                                startService(intent);
                            }
                            if (item.getGroupId() == CACHE_CONTEXT_MENU_GROUP)
                            {
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                } break;
                case DELETE_CACHED_FILE_CONTEXT_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null)
                        {
                            // Deletes the cached file through the bound service, or by intent when
                            // it is not bound.
                            if (cacheService != null)
                            { cacheService.deleteFile(cacheItem.uri); }
                            else
                            {
                                Intent intent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                } break;
                case PLAY_CONTEXT_MENU_GROUP:
                {
                    // Play and resume both start the track through playTrackAt.
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                } break;
                case PLAY_PAUSED_CONTEXT_MENU_GROUP:
                {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                } break;
                case PAUSE_CONTEXT_MENU_GROUP:
                {
                    // Pause and stop act only when the service is playing this very list and the
                    // chosen track is the current one; otherwise nothing is sent.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                } break;
                case STOP_CONTEXT_MENU_GROUP:
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                } break;
                case START_FROM_BEGINNING_CONTEXT_MENU_GROUP:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        // For the current track, the service seeks to 0 and the stored progress is
                        // reset; for another track only the stored progress is reset, which needs
                        // the cache service; with neither, nothing changes and the list is not
                        // redrawn.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            { cacheService.setProgress(playlist.getUri(trackIndex), 0); }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        else
                        { changed = false; }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                    }
                    handled = true;
                } break;
            }
        }
        // Anything not handled above, including every item whose id is -1, goes to super.
        if (!handled)
        { handled = super.onContextItemSelected(item); }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super runs first and sets the content view, so the lookups below find audio_main's
        // views.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio30920_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            // The controls layout must be inflated before the buttons are looked up; if inflation
            // gives nothing, the stub is hidden.
            View inflated = stub.inflate();
            if (inflated == null)
            { stub.setVisibility(View.GONE); }
        }

        // The null checks keep button references already found, such as by updatePlayPauseButtons,
        // instead of searching again.
        if (playButton == null)
        { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null)
        { playButton.setOnClickListener(this); }

        if (pauseButton == null)
        { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null)
        { pauseButton.setOnClickListener(this); }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        { button.setOnClickListener(this); }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        { button.setOnClickListener(this); }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        { button.setOnClickListener(this); }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        { button.setOnClickListener(this); }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        { appNameResId = AppNameResolver.getNameResId(this); }

        // Track info must be loaded when the saved state had a pending lookup or a visible info
        // dialog.
        boolean needToLoadTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            { needToLoadTrackInfo = true; }
            needToLoadTrackInfo = (needToLoadTrackInfo || showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is written straight back to the title view.
            if (statusText != null)
            { setTrackTitleText(statusText); }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;

        // When the playlist manager is already loading or expanding, its broadcast will deliver
        // the list, so none is started here.
        if (!Audio30920_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio30920_track_types,
                    R.array.Audio30920_track_files);
            if (playlistExpandable)
            {
                // An expandable list keeps the refresh action and is loaded from the saved file;
                // the age limit passed is 0 or DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms.
                needRefreshAction = true;
                // Max age in milliseconds: 0 while track info is to be restored, otherwise
                // one day.
                long maxAge = ((showingTrackInfo || needToLoadTrackInfo) ?
                        0L : DateUtils.DAY_IN_MILLIS);
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A list that needs no expansion is built at once from the four resource arrays,
                // with modes from preferences and this class as owner, and the adapter is attached
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio30920/playlist_280817_62321_30920";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio30920_track_files,
                        R.array.Audio30920_track_titles, R.array.Audio30920_track_descriptions,
                        R.array.Audio30920_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleModeFromPrefs();
                filled.repeatMode = getRepeatModeFromPrefs();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flag is worked out again; after recreation the
            // restored values stay.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio30920_track_types,
                        R.array.Audio30920_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshProgress only records the request while the menu does not exist yet;
            // onCreateOptionsMenu then starts the spinner.
            if (Audio30920_PlaylistManager.isExpanding(this))
            { showRefreshProgress(); }
        }

        // Use this to control the application volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are placed into the content ad layout.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        { rotation = display.getRotation(); }

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialogs are created once per id and reused; onPrepareDialog fills or restarts them on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog progDlg = new ProgressDialog(this);
                dialog = progDlg;
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // A cancel stops the lookup, forgets the item and removes the dialog, so a
                        // later request builds a fresh progress dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
            } break;
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            { showingTrackInfo = false; }
                        })
                        .create();
            } break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is shown as an action when there is room, or removed when sharing is off; the
     * refresh item stays only while needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        { menu.removeItem(R.id.share); }
        if (needRefreshAction)
        {
            // refreshMenuItem is captured so showRefreshProgress can put a progress view on it,
            // and a progress request made earlier is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            { showRefreshProgress(); }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // The lookup task is cancelled and the service reference dropped, so late callbacks find
        // nothing to act on.
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu; handled stays false for the shuffle items and for repeat items
     * with no playlist, so those also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String shareMessage = "";
                // Sharing prefers the service's now-playing text unless it is empty or the
                // no_track string, and appends the item's URI when the item shows it; without a
                // service track it uses the local current item.
                if (audioService != null && audioService.hasTrack())
                {
                    String playingItem = audioService.getNowPlayingText();
                    if (playingItem != null && playingItem.length() > 0 &&
                            !playingItem.equals(getString(R.string.no_track)))
                    { shareMessage = getString(R.string.listening_to, playingItem); }
                    AudioItem sendItem = audioService.getCurrentItem();
                    if (sendItem != null &&
                            sendItem.showsUri())
                    {
                        if (shareMessage.length() > 0)
                        { shareMessage += " "; }
                        shareMessage += sendItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem sendItem = playlist.getCurrentItem();
                    shareMessage = buildNowPlayingText(sendItem);
                }
                // With nothing to share, the text becomes the listening_to text with the app name.
                if (shareMessage.length() == 0)
                { shareMessage = getString(R.string.listening_to, AppNameResolver.getName(this, appNameResId)); }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                handled = true;
            } break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;
            case R.id.refresh:
            {
                // The scroll position is saved before the expansion, since the expanded list
                // replaces the adapter's contents.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
            case R.id.goto_current_track:
            {
                // This option only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            default:
            {
            } break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause lets refreshPlaylistAdapter scroll back to the same row later.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For TRACK_INFO_DIALOG each of the five sections is shown only when its text is non-empty; an
     * empty section hides its heading, line and text together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing or empty title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    { textView.setText(trackInfoTitle); }
                    else
                    { textView.setText(getString(R.string.track_has_no_title)); }
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headerView != null)
                    { headerView.setVisibility(View.VISIBLE); }
                    if (lineView != null)
                    { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    { headerView.setVisibility(View.GONE); }
                    if (lineView != null)
                    { lineView.setVisibility(View.GONE); }
                    if (textView != null)
                    { textView.setVisibility(View.GONE); }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headerView != null)
                    { headerView.setVisibility(View.VISIBLE); }
                    if (lineView != null)
                    { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    { headerView.setVisibility(View.GONE); }
                    if (lineView != null)
                    { lineView.setVisibility(View.GONE); }
                    if (textView != null)
                    { textView.setVisibility(View.GONE); }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headerView != null)
                    { headerView.setVisibility(View.VISIBLE); }
                    if (lineView != null)
                    { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    { headerView.setVisibility(View.GONE); }
                    if (lineView != null)
                    { lineView.setVisibility(View.GONE); }
                    if (textView != null)
                    { textView.setVisibility(View.GONE); }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headerView != null)
                    { headerView.setVisibility(View.VISIBLE); }
                    if (lineView != null)
                    { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    { headerView.setVisibility(View.GONE); }
                    if (lineView != null)
                    { lineView.setVisibility(View.GONE); }
                    if (textView != null)
                    { textView.setVisibility(View.GONE); }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headerView != null)
                    { headerView.setVisibility(View.VISIBLE); }
                    if (lineView != null)
                    { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would have no effect.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override public void run()
                                { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                    { headerView.setVisibility(View.GONE); }
                    if (lineView != null)
                    { lineView.setVisibility(View.GONE); }
                    if (textView != null)
                    { textView.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG)
        {
            // The lookup starts here, so each showDialog of the progress dialog begins a new fetch
            // for gettingTrackInfoItem; every path ends in one of this screen's four track-info
            // helpers. With no item the dialog is removed again; the removal is posted so it runs
            // after the dialog has been shown.
            if (gettingTrackInfoItem != null)
            {
                final AudioItem getInfoItem = gettingTrackInfoItem;
                // A live stream's info page is fetched unless its URI equals lastBadHtml, in which
                // case empty info is shown without a fetch.
                if (getInfoItem.type.isLive())
                {
                    if (differsFromLastBadHtml(getInfoItem.uri))
                    {
                        gettingTrackInfoItem = getInfoItem;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio30920TrackInfoListener(this, getInfoItem));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{ getInfoItem.uri });
                    }
                    else
                    { showTrackInfo(getInfoItem, TrackInfo2.empty()); }
                }
                else
                {
                    gettingTrackInfoItem = getInfoItem;
                    Audio30920TrackInfoCallback cb = new Audio30920TrackInfoCallback(this, getInfoItem);
                    // Asset items are opened from the package's assets, relative to the playlist
                    // folder: folder "audio" and URI "a.mp3" give "audio/a.mp3", while a null or
                    // empty folder uses the URI as it is.
                    if (getInfoItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(cb);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = getInfoItem.uri;
                            String assetsPath = playlist != null ? playlist.folder : null;
                            String assetsUrl = ((assetsPath != null && !"".equals(assetsPath)) ?
                                    (assetsPath + "/" + uri) : uri);
                            // openFd throws for a missing asset and for one stored compressed in
                            // the package; either way the item's own title and description are
                            // shown instead.
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetsUrl) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null)
                            { uiHandler.post(new Audio30920TrackInfoRunnable(this, getInfoItem)); }
                        }
                    }
                    else
                    {
                        // Any other item is looked up remotely from its URI.
                        RemoteTrackInfoLoader remoteTask = new RemoteTrackInfoLoader(cb);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ getInfoItem.uri });
                    }
                }
            }
            else
            {
                if (uiHandler != null)
                { uiHandler.post(new Audio30920TrackInfoErrorRunnable(this)); }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleModeFromPrefs();
                int modeIndex;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                { modeIndex = R.id.shuffle_mode_off; }
                else
                { modeIndex = R.id.shuffle_mode_on; }
                MenuItem modeItem = shuffleModeSubmenu.findItem(modeIndex);
                if (modeItem != null)
                { modeItem.setChecked(true); }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null)
            {
                Playlist.RepeatMode mode = getRepeatModeFromPrefs();
                int modeIndex;
                switch (mode)
                {
                    // Any mode other than the two repeating ones checks the "off" entry.
                    default:
                    case OFF:
                        modeIndex = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeIndex = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeIndex = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatModeSubmenu.findItem(modeIndex);
                if (modeItem != null)
                { modeItem.setChecked(true); }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code says which kind of sound to set, and pendingTrackIndex supplies the track
     * index saved by requestStoragePermissionThenSet. A cancelled request gives empty arrays,
     * which count as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                { startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_RINGTONE); }
            } break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                { startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION); }
            } break;
            case PERMISSION_REQUEST_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                { startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_ALARM); }
            } break;
            default:
            { super.onRequestPermissionsResult(requestCode, permissions, grantResults); } break;
        }
        // Both pending fields are reset after every result, granted or not, including codes passed
        // to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed. EXPANDED re-expands from the resources, SAVED
        // reloads the file with a one-day age limit, other states leave the list
        // alone.
        if (playlistExpandable)
        {
            // Ads are refreshed only for expandable playlists.
            AdManager.refresh();
            PlaylistStatus status = Audio30920_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            { expandPlaylist(); }
            else if (status == PlaylistStatus.SAVED)
            { startPlaylistLoad(DateUtils.DAY_IN_MILLIS); }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept across a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved only when one exists; onCreate treats its presence as a
        // request to load track info.
        if (gettingTrackInfoItem != null)
        { outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem); }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceStarted is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;

            Intent intent = new Intent("com.cyrevik.souratealbaqarah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Receives the service's state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            { registerReceiver(audioServiceReceiver, filter); }
        }
        if (ringtoneReceiver == null)
        {
            // Receives the ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            { registerReceiver(ringtoneReceiver, filter); }
        }
        if (playlistReceiver == null)
        {
            // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts.
            IntentFilter filter = new IntentFilter(
                    "com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            { registerReceiver(playlistReceiver, filter); }
        }
        // With no connected service the seek bar is disabled here; onServiceConnected calls
        // updateSeekBar again once the service is there.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio30920_PlaylistManager.isSavingOrExpanding(this))
        { savePlaylist(); }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The state broadcasts that stop the blink end here; onServiceConnected starts it again.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinding resets serviceStarted too, letting the next onStart bind again. A bind still
        // pending, or one whose service went away, is released too.
        if (serviceBound || serviceStarted)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again; a null trackTitleView also
        // makes updateSeekBar rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Also clears any deferred progress request.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * False for a null URL and for the URL recorded in lastBadHtml, true otherwise.
     */
    private boolean differsFromLastBadHtml(String url)
    { return url != null && !url.equals(lastBadHtml); }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the service gives for it.
     */
    private static boolean cacheFileExists(Audio30920 activity, String uri)
    {
        return activity.cacheService != null && uri != null && uri.length() > 0 &&
                new File(activity.cacheService.getPath(uri)).exists();
    }

    /**
     * The result is wrapped in listening_to. Title "Track 1" with artist "Reader" and year
     * "2001" gives "Track 1 (Reader, 2001)"; album "Vol" alone gives "Track 1 (Vol)". A shareable
     * item adds a space and its URI. With no title the URI alone is used, and an empty inner text
     * (a null item) gives an empty result, so the caller falls back to the app name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                nowPlaying = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        { nowPlaying += ", " + album; }
                        if (hasYear)
                        { nowPlaying += ", " + year; }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                        { nowPlaying += ", " + year; }
                    }
                    else if (hasYear)
                    { nowPlaying += year; }
                    nowPlaying += ")";
                }
                if (item.showsUri())
                {
                    if (nowPlaying.length() > 0)
                    { nowPlaying += " "; }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // With no title, the URI alone is used, or an empty string when there is no URI
                // either.
                nowPlaying = "";
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                { nowPlaying = item.uri; }
            }
        }
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName()
    { return ("Audio".toLowerCase() + "_event"); }

    /**
     * -1 means take the text color from the toolbar theme; any other value is used as the active
     * color, and the inactive color is the theme's secondary color for it, or the active color
     * itself when there is no toolbar theme.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            { activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)); }
        }
        else
        { activeColor = themeColor; }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        { playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        { pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        { textView.setTextColor(activeColor); }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        { textView.setTextColor(activeColor); }
        ImageView button = (ImageView)findViewById(R.id.prev);
        if (button != null)
        { button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        button = (ImageView)findViewById(R.id.next);
        if (button != null)
        { button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        // The mode indicators keep the color of the mode they show.
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
        { button.setColorFilter((getShuffleModeFromPrefs() == Playlist.ShuffleMode.SHUFFLE) ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN); }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        { button.setColorFilter((getRepeatModeFromPrefs() != Playlist.RepeatMode.OFF) ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN); }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        { textView.setTextColor(activeColor); }
    }

    /**
     * The local current index is set first, so even without a service the selection moves;
     * playback starts only when the adapter has an item at that index and the service is known.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        { playlist.setCurrentIndex(trackIndex); }

        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null);
        if ((item != null) && (audioService != null))
        {
            // The service gets this screen's playlist, startPosition 0 and autoStart false before
            // the play intent carries the chosen index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the title view makes the next updateSeekBar rewrite the title from the new
            // track.
            trackTitleView = null;
            // If the service is not bound yet, the same intent also binds it, and updateSeekBar
            // then runs from onServiceConnected.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            { updateSeekBar(); }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as both track listeners; later calls
     * hand the current playlist to the existing adapter.
     */
    private void refreshPlaylistAdapter()
    {
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio30920));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                if (adapter != null)
                { adapter.setPlaylist(playlist); }
            }
            // getPreferences opens the activity's own file, the same one saveScrollPosition writes
            // listIndex to.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // Scrolls back to the row saved by saveScrollPosition, or to row 0 when none was
            // saved.
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                { layoutManager.scrollToPosition(listIndex); }
            }
            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // list; a service playing this list is left alone.
            if (needsRefresh && (playlist != null) && (audioService != null))
            {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
                { playTrackAt(0); }
                needsRefresh = false;
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        // Before Android M no separate permission is needed, so the check is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        { canWrite = Settings.System.canWrite(this); }
        else
        { canWrite = true; }
        return canWrite;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package.
     * Its result returns through onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST; the
     * negative button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page of this app.
                        intent.setData(Uri.parse("package:com.cyrevik.souratealbaqarah"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                    } break;
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    } break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                posListener,
                new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only a reported phone type of none makes
     * this false.
     */
    private boolean isPhoneCapable()
    {
        boolean rval = false;
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        rval = ((telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return rval;
    }

    /**
     * Records the request before asking, because the answer arrives later in
     * onRequestPermissionsResult or, after the rationale dialog, not at all. The request code
     * alone picks the kind of sound. Only when storage write access is already granted does the
     * service start at once, after which both pending fields go back to -1.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android advises a rationale, a dialog explains the request first; its positive
            // button asks with pendingRequestCode, and the negative button or a cancel drops the
            // request.
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio30920.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            } break;
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            } break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        posListener,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale the request is made at once; the answer comes back in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(Audio30920.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case PERMISSION_REQUEST_RINGTONE:
                { startSetRingtoneService(trackIndex, RINGTONE_TYPE_RINGTONE); } break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                { startSetRingtoneService(trackIndex, RINGTONE_TYPE_NOTIFICATION); } break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                { startSetRingtoneService(trackIndex, RINGTONE_TYPE_ALARM); } break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value; the
     * cancel listener covers back and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener posListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, posListener).setNegativeButton(android.R.string.cancel, posListener).setOnCancelListener(cancelListener).create().show();
    }

    private void startSetRingtoneService(int trackIndex, int type)
    {
        // External storage must be mounted; otherwise a toast names the sound kind and nothing is
        // sent.
        boolean statusChecked = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (statusChecked)
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                { item = playlist.getItem(trackIndex); }
                if (item != null)
                {
                    // Live streams cannot become sounds, and a ringtone also needs telephony; each
                    // refusal shows its own toast.
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!isPhoneCapable() && (type == RINGTONE_TYPE_RINGTONE))
                        { Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show(); }
                        else
                        {
                            // The service gets the item, the playlist folder and the sound kind as
                            // extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                { Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show(); }
            }
            else
            { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three sound kinds to display strings for the toasts; any other value, such as 3,
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String rval = "";
        switch (type)
        {
            case RINGTONE_TYPE_RINGTONE:
                rval = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                rval = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                rval = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return rval;
    }

    /**
     * The task and item are cleared at once, while the dialog work is posted to the UI thread,
     * since the result may come from a background task.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override public void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String separator = System.getProperty("line.separator");
                    // The title joins the item title and the stream's song title with a blank
                    // line, e.g. "Station", blank line, "Song"; the stats block lists online
                    // status, current and unique, peak and maximum listeners, and bitrate on
                    // separate lines.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        if (info.getSongTitle().length() > 0)
                        { trackInfoTitle = item.title + separator + separator + info.getSongTitle(); }
                        else
                        { trackInfoTitle = item.title; }
                        trackInfoShoutcast = ((info.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections stay hidden in
                    // onPrepareDialog; the description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }


    /** The track-info helpers' first step: the lookup is over. */
    static void clearTrackInfoTask(Audio30920 activity)
    { activity.trackInfoTask = null; }

    /** The track-info helpers' second step: a fresh info dialog starts at its top. */
    static void resetTrackInfoScroll(Audio30920 activity)
    { activity.trackInfoScrollY = 0; }

    /** The track-info helpers' third step: no item is waiting for its info any more. */
    static void clearPendingTrackInfoItem(Audio30920 activity)
    { activity.gettingTrackInfoItem = null; }

    /**
     * The stored name is read with SEQUENTIAL as default; the playlist, the service and finally
     * SEQUENTIAL are used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleModeFromPrefs()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(WRITE_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String defVal = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeStr = prefs.getString(PLAYLIST_MODE_PREFS_KEY, defVal);
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null)
        {
            if (playlist != null)
            { mode = playlist.shuffleMode; }
            else if (audioService != null)
            { mode = audioService.getShuffleMode(); }
            else
            { mode = Playlist.ShuffleMode.SEQUENTIAL; }
        }
        return mode;
    }

    /**
     * Same scheme as the shuffle reader: stored name with OFF as default, and the playlist,
     * service or OFF only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(WRITE_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String defVal = Playlist.RepeatMode.OFF.name();
            String modeStr = prefs.getString(REPEAT_MODE_PREFS_KEY, defVal);
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null)
        {
            if (playlist != null)
            { mode = playlist.repeatMode; }
            else
            {
                if (audioService != null)
                { mode = audioService.getRepeatMode(); }
                else
                { mode = Playlist.RepeatMode.OFF; }
            }
        }
        return mode;
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION means no row is fully visible, as with an empty list; 0 is stored
            // instead so restoring scrolls to the top.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION)
            { currentIndex = 0; }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Besides the row, the current player state and track index are saved; commit
                // writes them synchronously.
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when the
     * mode is SHUFFLE, then updates the indicator and stores the mode; button presses pass a toast
     * text, menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            { playlist.shuffle(); }
        }
        Playlist audioPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only need to reshuffle if the playlists are not the same.
                if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)
                { audioPlaylist.shuffle(); }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(WRITE_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0))
        { showToast(toastMsg); }
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and the preferences file, in
     * that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
        { audioService.setRepeatMode(mode); }
        if (playlist != null)
        { playlist.repeatMode = mode; }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(WRITE_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0))
        { showToast(toastMsg); }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only the color changes when shuffle is on; sequential also resets the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                case SEQUENTIAL:
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own icon; ALL_TRACKS and OFF share the repeat icon and differ by tint,
     * active versus inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                case OFF:
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * The playlist is placed in the manager's static cache before the save is started, so the
     * manager has it when the request is handled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.action.SAVE", null,
                this, Audio30920_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30920_playlist.json");
        Audio30920_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
     * PlaylistManagerReceiver start an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.action.LOAD", null,
                this, Audio30920_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30920_playlist.json");
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Caches an empty playlist with this screen's id, modes and owner, then asks the manager to
     * fill it from the four resource arrays and to save it after expanding; PLAYLIST_EXPANDED or
     * ERROR later stops the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio30920_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio30920/playlist_280817_62321_30920";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeFromPrefs();
        expander.repeatMode = getRepeatModeFromPrefs();
        expander.ownerClassName = Audio30920.this.getClass().getName();
        Audio30920_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio30920_track_files);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio30920_track_titles);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio30920_track_descriptions);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio30920_track_types);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30920_playlist.json");
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the progress view on the refresh item, or records the request when the item does not
     * exist yet.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        { startProgressWhenReady = true; }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        { android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null); }
        startProgressWhenReady = false;
    }

    private boolean isPlayingCurrentPlaylist()
    { return ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist())); }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list; with a service that has no playlist,
        // the new list is handed over as it is.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepareComparison();
                // When the service's list does not match the local one and is a different list
                // altogether, it is left untouched; callers have already stored the new list in
                // playlist.
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    { return; }
                    // The current index is taken from the service's list when its item there is
                    // the item the service is on; otherwise the service's item is looked up in the
                    // new list, first as an item and then by URI, e.g. a track reordered from
                    // index 2 to 5 is found at 5.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(audioServiceItem);
                            if (currentIndex == -1)
                            { currentIndex = newPlaylist.indexOfUri(audioServiceItem.uri); }
                        }
                        else
                        { currentIndex = -1; }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    { newPlaylist.setCurrentIndex(currentIndex); }
                }
                // The new list takes over the service's playback state before being handed to it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated even when the view is missing, so the text is saved and restored.
        statusText = text;
        if (trackTitleView == null)
        { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if (trackTitleView != null)
        { trackTitleView.setText(text); }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        { currentTimeView = (TextView)findViewById(R.id.time_current); }
        if (currentTimeView != null)
        { currentTimeView.setText(text); }
    }

    private void setTotalTimeText(String newTotalTime)
    {
        if (totalTimeView == null)
        { totalTimeView = (TextView)findViewById(R.id.time_total); }
        if (totalTimeView != null)
        { totalTimeView.setText(newTotalTime); }
    }

    /**
     * The seek bar is enabled only while the service is playing this very list; its maximum is the
     * track duration and a position or duration of -1 shows 0:00.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                boolean hasTrackLoaded = audioService.hasTrack();
                if (hasTrackLoaded)
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    { setTrackTitleText(audioService.getNowPlayingText()); }
                    int newProgress = audioService.getPosition();
                    if (newProgress != -1)
                    {
                        seekBar.setProgress(newProgress);
                        setCurrentTimeText(TimeFormatter.format(newProgress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int newTotal = audioService.getDuration();
                    if (newTotal != -1)
                    { setTotalTimeText(TimeFormatter.format(newTotal)); }
                    else
                    { setTotalTimeText("0:00"); }
                    boolean isPlaying = audioService.isPlaying();
                    // While playing, progressUpdater takes over and refreshes the position each
                    // second.
                    if (isPlaying)
                    { seekBar.postDelayed(progressUpdater, 1000); }
                }
                else
                { seekBar.setProgress(0); }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the drag either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                { audioService.seekTo(progress); }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                boolean showPlayPauseButtons = ((audioService != null) && audioService.isPlaying());
                updatePlayPauseButtons(showPlayPauseButtons);
            }
            else
            { seekBar.setEnabled(false); }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this list.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingCurrent = (playing && isPlayingCurrentPlaylist());
        if (playButton == null)
        { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null)
        { playButton.setVisibility(playingCurrent ? View.GONE : View.VISIBLE); }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playingCurrent ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor)
    {
        // A swatch of -1 leaves the controls background unchanged, but the text color is still
        // applied.
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            { controls.setBackgroundColor(toolbarSwatchColor); }
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * Background pass over the playlist that brings the cache records in line with files on disk
     * and with the service's playback; onPostExecute redraws the list only when some record
     * changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio30920 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                String uri;
                CacheItem cacheItem;
                CacheItem.CacheState state;
                boolean isCacheable = ConnectivityChecker.isStorageAvailable();
                boolean isOnWifi = ConnectivityChecker.isOnWifi();
                if (activity.audioService != null)
                {
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used so that no track
                    // counts as current.
                    AudioItem currentItem = (playingCurrentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri))
                            {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved)
                                {
                                    // A record marked saved is cleared when storage is unavailable
                                    // or its file is missing.
                                    boolean isFileCached = (isCacheable && cacheFileExists(activity, uri));
                                    if (!isFileCached)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                state = cacheItem.state;
                                // On Wi-Fi, queued items start downloading if they are
                                // downloadable and not live.
                                if (isOnWifi && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLive())
                                        { activity.cacheService.download(item.uri, false, false); }
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A record still marked playing or streaming that is no longer
                                    // the current track of this list goes back to STOPPED.
                                    if (!playingCurrentPlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the saved-file check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            if (activity.cacheService.contains(uri))
                            {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved)
                                {
                                    boolean isFileCached = (isCacheable && cacheFileExists(activity, uri));
                                    if (!isFileCached)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            { }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                { adapter.notifyDataSetChanged(); }
            }
        }

        @Override
        protected void onCancelled()
        { }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // forceStart is computed before playlist is replaced, so it compares the service's
                // list with the old local one; it is true when the service has no list or the same
                // list.
                boolean forceStart = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();
                Playlist newPlaylist = Audio30920_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null)
                {
                    // The loaded list takes the stored modes, is synced with the service, shown,
                    // and saved back to the file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeFromPrefs());
                    updateRepeatIndicator(getRepeatModeFromPrefs());
                    savePlaylist();
                    if (forceStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused track of this list starts the blinking time.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        { blinker.start(); }
                    }
                }
            }
            else if ("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            { expandPlaylist(); }
            else if ("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean forceStart = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();
                Playlist newPlaylist = Audio30920_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null)
                {
                    // Same steps as for a loaded list, but without saving here, since the expand
                    // request already asked the manager to save; the spinner stops in any case.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeFromPrefs());
                    updateRepeatIndicator(getRepeatModeFromPrefs());
                    if (forceStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            { }
            else if ("com.cyrevik.souratealbaqarah.Audio30920.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr =
                        intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The status extra is read back with valueOf; only ERROR_EXPANDING stops the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        { stopRefreshProgress(); } break;
                    }
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; the seek bar is brought up to date as
            // soon as it connects.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A track of this list left paused starts the blinking time as soon as the activity
            // connects.
            if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                { blinker.start(); }
            }
            if ((playlist != null) && (audioService != null))
            {
                // If the service already holds this list, the local field adopts the service's
                // instance, so both share one current index and state; if the service has no list
                // or an empty one, it is given the local list.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        { adapter.setPlaylist(currentPlaylist); }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // A pending refresh starts track 0 now that the service is there.
                if (needsRefresh)
                {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            // The indicators are drawn from the stored modes after the connection settles.
            updateShuffleIndicator(getShuffleModeFromPrefs());
            updateRepeatIndicator(getRepeatModeFromPrefs());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        { serviceBound = false; }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Once connected, the cache service is pointed at this screen's cache file.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectAudio("Audio30920_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // A disconnect also drops any pending cache task.
            pendingTask = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr =
                            intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.STATE");
                    intent.getIntExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateStr);
                    // Preparing resets time and progress and shows pause; Playing refreshes the
                    // seek bar; Paused shows play and starts blinking; Stopped resets everything
                    // and clears the title unless it is the no_track text.
                    switch (state)
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            { setTrackTitleText(audioService.getNowPlayingText()); }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            { seekBar.setProgress(0); }
                            setCurrentTimeText("0:00");

                        } break;
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        } break;
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            { blinker.start(); }
                        } break;
                        case Stopped:
                        {
                            if (seekBar == null)
                            { seekBar = (SeekBar)findViewById(R.id.seekbar); }
                            if (seekBar != null)
                            { seekBar.setProgress(0); }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track)))
                            { setTrackTitleText(""); }
                        } break;
                    }
                    // The list redraws after every state change, so row markers follow playback.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    { adapter.notifyDataSetChanged(); }
                }
                else if ("com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int newPosition = intent.getIntExtra("com.cyrevik.souratealbaqarah.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                }
                else if ("com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying =
                            intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while stopped, a title that is not no_track is
                    // cleared instead.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    { nowPlaying = getString(R.string.no_track); }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))))
                    { nowPlaying = ""; }
                    setTrackTitleText(nowPlaying);
                }
                else if ("com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED".equals(action))
                { }
                else if ("com.cyrevik.souratealbaqarah.broadcast.ERROR".equals(action))
                {
                    String errorString =
                            intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.ERROR_MESSAGE");
                    if (errorString != null)
                    {
                        // Error messages replace the track title.
                        setTrackTitleText(errorString);
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the current time's visibility, so it blinks while paused; the tick interval
     * is set by BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                { currentTimeView.setVisibility(View.VISIBLE); }
                else
                { currentTimeView.setVisibility(View.INVISIBLE); }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service is playing, so the updates stop on
     * pause or stop; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int newProgress = audioService.getPosition();
                    if (newProgress != -1)
                    {
                        seekBar.setProgress(newProgress);
                        setCurrentTimeText(TimeFormatter.format(newProgress));
                    }
                    else
                    {
                        seekBar.setProgress(newProgress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    { seekBar.postDelayed(progressUpdater, 1000); }
                }
            }
        }
    };
}
