/*
 * Drives an audio playlist screen: it builds or loads a track list, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next requests to a bound AudioService as start-service
 * intents, with seeking done by direct calls. Playback state comes back through broadcasts that
 * inner receivers apply to the title, seek bar, play and pause buttons and the blinking time
 * label. The list is either built straight from resource arrays or, when it can be expanded,
 * loaded, expanded and saved by a playlist manager service, whose result is handed over through a
 * static getter and a broadcast. Long-press actions set a track as ringtone, notification or alarm
 * sound after write-settings and storage permission steps, share a text line, show a track info
 * dialog, or drive an audio cache service. onStart binds the service and registers the receivers;
 * onStop saves an expandable list, unbinds and unregisters them.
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

/**
 * The activity is its own click listener for the player controls and both track listeners of
 * AudioListAdapter, which setupAdapter builds with this in each of those roles. Shared state lives
 * in its fields: the local playlist, the bound audio and cache services, the cached control views
 * and the values of the track info dialog.
 */
public class Audio30916 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackActionListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Preference keys in the PREFS_NAME file. setShuffleMode and setRepeatMode store the enum
     * name() and getShuffleMode and getRepeatMode parse it back with valueOf, so renaming an enum
     * constant makes a stored value throw on read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the system write-settings screen opened by handleWriteSettingsPermission;
     * onActivityResult matches it before moving on to the storage permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key pairs with
     * the field of the same meaning, so a key added on one side must be added on the other.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Playlist file name handed to the playlist manager for load, expand and save requests, so all
     * three work on the same stored list.
     */
    private static final String AUDIO30916_PLAYLIST_JSON = "Audio30916_playlist.json";
    /**
     * Cache selection name passed to the cache service as soon as it connects.
     */
    private static final String AUDIO30916_CACHE_DAT = "Audio30916_cache.dat";
    /**
     * Sentinel for appNameResId; onCreate looks the resource id up only while the field still
     * holds it.
     */
    private static final int APP_NAME_UNDEFINED = -1;
    /**
     * Name of the shared preferences file for shuffle and repeat modes; the list scroll position
     * and player state go instead to the activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.cyrevik.souratealbaqarah.AudioActivity";
    /**
     * Ids of the managed dialogs: showDialog creates them through onCreateDialog, and
     * onPrepareDialog fills them or starts work on each showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Each value is both the permission request code and the switch key: handleStoragePermission
     * and onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types
     * of RingtoneManager.
     */
    private static final int FILE_SAVE_PERMISSION_FOR_RINGTONE = 1;
    private static final int FILE_SAVE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int FILE_SAVE_PERMISSION_FOR_ALARM_SOUND = 3;
    /**
     * Interval of the seek bar refresh; progressUpdater and updateSeekBar post with this delay
     * while the service reports playing.
     */
    private static final int DELTA_MILLISECS = 1000;
    private static boolean keepPlaying = true;
    /**
     * One static helper shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    int appNameResId = APP_NAME_UNDEFINED;
    /**
     * The permission request waiting for an answer and the list position it applies to; -1 in
     * either means none, and the deny, cancel and result paths put both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Player type read from podcast preferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Colors for the player controls and for mode indicators that are off; the starting value is
     * replaced by applyThemeColors during onCreate and again when the toolbar swatch arrives.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound is set once the connection reports in; serviceBinding marks a bindService call
     * made but not yet released, so onStart does not bind twice and onStop unbinds even before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the audio service once bound and reconciles its playlist with the local one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service; holding it lets the activity
            // call the service directly, not only send it intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The seek bar is synced first, so position, duration and title reflect the service
            // before the blink and playlist checks below.
            updateSeekBar();
            // A service paused on this list on reconnect makes the time label blink at once.
            if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Three cases decide which list wins. A service with no tracks takes the local list. A
            // service already holding the same tracks keeps its list, and the local field and the
            // adapter switch to that instance so both share its current index and state. A service
            // playing some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Resetting the start position and turning auto start off keeps the handover
                    // from starting playback by itself.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // A pending refresh plays the first track now that the service is there, then is
                // cleared so it runs once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators read the modes from preferences, so they show the stored values
            // whatever the service holds.
            refreshIndicators();
        }

        // Called when the connection with the service is unexpectedly disconnected
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference, and serviceBinding
            // stays set so onStop still unbinds.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Connection for the audio cache service; on connect it stores the service and points it at
     * this screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectAudio(AUDIO30916_CACHE_DAT);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache store holder is dropped together with the connection.
            cachedPlaylistHolder = null;
        }
    };
    /**
     * Switches for the row menu entries and the share action; onCreateTrackMenu and
     * onContextItemSelected both check them, so turning one off hides the entry and also ignores a
     * stale selection of it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blink applies on its next tick; the runnable applies it and then flips it, so
     * two ticks give one hide and one show.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so the runnables that showTrackInfo and
     * onPrepareDialog post here run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Local list shown by the adapter; receivers replace it after loads and expansions, and
     * onServiceConnected may swap it for the service's own instance.
     */
    private Playlist playlist;
    private AudioCacheStore cachedPlaylistHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Set true when the activity hands over a retained instance for a configuration change, and
     * false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Asks onCreateOptionsMenu to show the refresh progress once the refresh item exists; kept
     * across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a list the playlist manager must expand; decides between
     * loading through the manager and building straight from resources.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * When set, the first moment both the list and the service exist plays the first track;
     * setupAdapter and onServiceConnected each check it and clear it.
     */
    private boolean refreshPending;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;
    /**
     * Values the track info dialog shows; setTrackInfo fills them, onSaveInstanceState keeps them,
     * and onPrepareDialog shows a row only when its value is non-empty.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, read from its scroll view when state is saved and applied
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog shows; saved as a parcelable so
     * the lookup can start again after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup task, kept so a cancel of the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The field is volatile, so a value written on any thread is seen by differsFromLastBadHtml on the UI
     * thread.
     */
    volatile String lastBadHtml;
    private String statusText;
    /**
     * Timer that blinks the current time label while paused; startBlinking and stopBlinking drive
     * it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Toggles the current time label on each tick.
        @Override
        public final void run() {
            // With no time view found yet the tick does nothing and the flag is not flipped.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reposts itself every DELTA_MILLISECS while the service plays; once playback stops the chain
     * ends, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        // Refreshes the seek bar every second while playing.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing keeps the loop from running for a paused or
                    // stopped track.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DELTA_MILLISECS);
                }
            }
        }
    };

    /**
     * Gives "audio_event": the type name lowercased with a fixed suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text has the form title (artist, album, year), with each missing part left out. For
     * example, title "T", album "L", year "Y" gives "T (L, Y)". An item without a title uses only
     * its url. The result goes through listening_to; a null item gives an empty result, so the
     * caller falls back to the app name.
     */
    private String describeTrack(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor url, gives an empty result.
        String title = "";

        if (null != item) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // present; a title "T" with none of them stays "T".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    // A separator goes before each later part only, so artist "A" with year "Y"
                    // gives "A, Y" without a stray comma.
                    if (hasArtist) {
                        title = title + artist;

                        if (hasAlbum)
                            title = title + ", " + album;

                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasYear)
                        title = title + year;

                    title = title + ")";
                }

                // When the item asks for its url to be shown, the url follows after a space, for
                // example "T (A)" then a space and the url.
                if (item.showsUri()) {
                    if (title.length() > 0)
                        title = title + " ";

                    title = title + item.uri;
                }
            } else {
                // Without a title the url stands alone, or the result stays empty when the url is
                // missing too.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    title = item.uri;
                else
                    title = "";
            }
        }

        // Only a non-empty text is wrapped in the listening_to string; callers test for length 0
        // to pick their own fallback.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * A tap on a row; negative positions are ignored and any other goes to playTrackAt.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Second step of setting a sound. The request and index are stored first because the dialog
     * callback, onRequestPermissionsResult and onActivityResult read them later. With storage
     * already granted the sound is set at once; otherwise the user is asked, with an explanation
     * first when the platform says one should be shown.
     */
    private void handleStoragePermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code goes with the permission request, so the
                                // answer arrives in onRequestPermissionsResult under the matching
                                // sound type.
                                ActivityCompat.requestPermissions(Audio30916.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            // Cancel, or any other button, drops the pending request so a later
                            // answer cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                // Handled in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted. Continue with save.
            switch (requestCode) {
                case Audio30916.FILE_SAVE_PERMISSION_FOR_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case Audio30916.FILE_SAVE_PERMISSION_FOR_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case Audio30916.FILE_SAVE_PERMISSION_FOR_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after a direct save, since no asynchronous answer will follow.
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored list, passing the given maximum age.
     * onCreate and onRestart pass a day, or 0 when track info was being shown; the outcome comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long timeOutMillisecs) {
        Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.action.LOAD", null, this,
                Audio30916_PlaylistManager.class);

        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME",
                Audio30916.AUDIO30916_PLAYLIST_JSON);

        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", timeOutMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream info. With real info, a non-empty
     * song title goes below the item title after a blank line, and the status text lists online
     * state, current and unique listeners, peak, maximum and bitrate, one per line. With null or
     * the empty info object only the item title shows.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        // TrackInfo2.empty() is compared by reference, so only that same object counts as no info.
        if (null != info && info != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            String infoName = info.getSongTitle();
            if (infoName.length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + infoName;
            else
                trackInfoTitle = item.title;

            String online = info.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = online + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked here in every case, so onPrepareDialog hides those
        // three rows for dialogs filled this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. The task and pending item are cleared at once, and the dialog
     * work is posted to the handler so it runs on the UI thread whatever thread calls in.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll is reset so a new info dialog starts at its top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /** The track-info helpers' first step: the lookup is over. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** The track-info helpers' second step: a fresh info dialog starts at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The track-info helpers' third step: no item is waiting for its info any more. */
    void clearPendingTrackInfoItem() {
        gettingTrackInfoItem = null;
    }

    /**
     * SEQUENTIAL and any other mode set the plain shuffle icon in the indicator color; SHUFFLE
     * only recolors to the control color and keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img;
        img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (mode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, refreshes the indicator,
     * stores the mode and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reorders the local list at once; turning it off only changes the flag
        // here.
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (null != audioService)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder reports it differs from the local
            // list, so one list is not shuffled twice. The local list was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);
        // commit writes synchronously, so later calls to getShuffleMode, such as from
        // onPrepareOptionsMenu, read the new mode.
        SharedPreferences settings = getSharedPreferences(Audio30916.PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(Audio30916.PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (null != message && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the indicator color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the control color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img;
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service and the local list both get the mode, and the stored value is what getRepeatMode
     * returns from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != audioService)
            audioService.setRepeatMode(mode);

        if (null != playlist)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(Audio30916.PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(Audio30916.REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (null != message && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers a dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only while the service plays and its list is this screen's; otherwise play
     * shows. Each view is looked up once and cached, and exactly one of the two is visible when
     * both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the cache path it gives for
     * this url; a null or empty url gives false without asking the service.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    // True when the url differs from the last one that returned bad html.
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step when the app may not change system settings. The pending request is stored, and
     * after the user agrees the system settings screen for this package opens; onActivityResult
     * resumes with the storage permission step if the right was granted.
     */
    private void handleWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.cyrevik.souratealbaqarah"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the track in play. When
     * the service's list already matches the local one, the new list goes in as is. When it
     * differs and does not hold the same tracks as the new list, the method returns and the
     * service keeps its list. Otherwise the current track is found in the new list, by item and
     * then by url, and set as current; the player state is copied and the service takes the new
     * list.
     */
    private void mergePlaylist(Playlist newList) {
        if (null != audioService && null != newList) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList))
                        return;

                    // The service's own index is used only while it points at the item the service
                    // reports as current; index 3 holding another track than the one in play falls
                    // back to a lookup in the new list.
                    int playing = servicePlaylist.getCurrentIndex();
                    if (playing == -1 || !AudioItem.areSame(servicePlaylist.getItem(playing),
                            audioService.getCurrentItem())) {
                        playing = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playing = newList.indexOf(item);
                            if (playing == -1)
                                playing = newList.indexOfUri(item.uri);
                        }
                    }
                    // The index is applied only when the new list accepts it as valid; otherwise
                    // the new list keeps its own current index.
                    if (newList.isValidIndex(playing))
                        newList.setCurrentIndex(playing);
                }
                // The new list takes the service's playback state before the service receives it.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages show nothing; setting the text on the shared toast replaces what it
     * shows instead of stacking a new toast per call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single toast is reused for all messages.
            if (null == toast)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tells the base activity that this screen does not handle a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A textColor of -1 means none was given, so the control color comes from the toolbar theme's
     * text color, or stays as it was when there is no toolbar theme. The indicator color is then a
     * secondary shade of the control color from the same theme, or equals it without one. Every
     * player view found is tinted, and the two mode indicators take the color that matches their
     * current mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
                controlColor = ThemeUtils.getTextColor(context);
            }
        } else {
            controlColor = textColor;
        }
        indicatorColor = controlColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
            indicatorColor = ThemeUtils.getSecondaryColor(context, controlColor);
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView text;

        text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(controlColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(controlColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        // The mode indicators keep the color of the mode they show.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? controlColor : indicatorColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(getRepeatMode() != Playlist.RepeatMode.OFF ? controlColor : indicatorColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(controlColor);
    }

    /**
     * Builds the long-press menu for a row. The group id names the action and the item id carries
     * the row position, which onContextItemSelected reads back. The info entry is offered only for
     * a non-null item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with phone service, matching the check
            // setAsSound makes.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Final step of setting a sound, reached once permissions are in place. It checks in turn for
     * mounted external storage, a list, a valid item, a non-live item and, for a ringtone, a
     * phone; the first check that fails shows a long toast naming the problem. Passing all of them
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (null != playlist) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (null != audioItem) {
                    if (audioItem.type.isLive()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent;
                        serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Finds the total time view once and caches it; onStop does not clear this one, unlike the
     * title view and seek bar.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts a track through the service. The local list moves to the index first; then, when the
     * adapter has an item there and the service reference exists, the service takes this list,
     * auto start goes off and a play intent carries the index. A missing adapter, an empty row or
     * no service skip the play intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the title view makes updateSeekBar refresh the title from the service's
            // now-playing text; setTrackTitle then looks the view up again.
            trackTitleView = null;
            // Binding after the start covers a lost connection; once bound, onServiceConnected
            // runs updateSeekBar itself.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Same lazy lookup for the current time label, which the blink timer also hides and shows.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Resource name of a sound type for messages; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Keeps the text in statusText too, so it survives recreation and the Stopped and now-playing
     * handlers can compare it with the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. A playlist
     * with this screen's id, modes and owner class is built here and handed to the manager through
     * its static setter before the intent goes out, and the intent asks for the result to be saved
     * to the playlist file. The answer comes as PLAYLIST_EXPANDED or an error broadcast, and the
     * refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio30916_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio30916/playlist_280817_62321_30916";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio30916_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio30916_track_files);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio30916_track_titles);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio30916_track_descriptions);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio30916_track_types);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", AUDIO30916_PLAYLIST_JSON);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the current list into the list view: the first call builds the adapter, later ones swap
     * its list. The scroll position saved by saveListPosition is restored, with row 0 when none is
     * stored. A pending refresh then plays the first track when the service is stopped, or when it
     * is paused on a different list; a service paused on these same tracks stays paused.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio30916));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused with other tracks.
                if (audioService.isStopped() || audioService.isPaused() && !sameTracks)
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * The stored preference decides, with OFF when nothing is stored; valueOf throws on a stored
     * name that no longer matches a constant. The list and service are asked only when no
     * preference value came back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(Audio30916.PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored value first, SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(Audio30916.PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, plus the player state and current index of the list, in
     * the activity's private preferences. It runs on pause and before a refresh so setupAdapter
     * can scroll back there.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example an empty list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True only when both exist and the service holds the same tracks as the local list; the
     * controls and the service receiver act on the service only in this case.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M the write-settings right needs no runtime grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the timer and leaves the label visible, so a blink that ends mid-cycle does not leave
     * the time hidden. Nothing happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony manager counts as phone service; only a device reporting PHONE_TYPE_NONE
     * is treated as phoneless, and then ringtone entries are hidden and refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; show progress once it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Puts the plain refresh item back and drops any waiting request to show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Back to zero for a stopped track; the seek bar is found again when onStop has cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the seek bar with the service. It is enabled only while the service plays this list;
     * then, with a track loaded, its maximum becomes the duration, progress and both time labels
     * follow the service, and the refresh loop starts if playing. A new change listener is set on
     * each call, and the play and pause buttons are updated.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows as 0:00, like a missing position.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DELTA_MILLISECS);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic progress updates arrive here with
                        // fromUser false. The label follows the thumb even when the service plays
                        // another list, though no seek is sent then.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the local list to the manager through its static setter and asks it to write the
     * playlist file; the PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.action.SAVE", null, this,
                Audio30916_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", AUDIO30916_PLAYLIST_JSON);
        Audio30916_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Title reported for analytics; the same string resource is the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30916_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names of the screens this one may navigate up to, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static navigation helper with a fixed style name.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. With the right granted and a
     * request pending, it moves on to the storage permission step; without the right the pending
     * request is dropped. Every result also reaches the base class afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id. Play, pause and stop go to the service as start
     * intents; previous and next go to the service only while it plays this list, and otherwise
     * move the local current index and redraw the list; the two indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    // The service takes the local list and starts at its current index, or at 0
                    // with no list, so play after a local previous or next starts the track the
                    // user moved to.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int position = 0;
                    if (playlist != null)
                        position = playlist.getCurrentIndex();

                    serviceIntent.putExtra("com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", position);
                    // Player type 0, the same value onStart sends when it binds the service.
                    serviceIntent.putExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and shows a toast for the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action picked from a row's menu. The item id is the row position and the group id
     * the action; an id of -1 or an unknown group goes to the base class, and each known group
     * reports handled even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without the write-settings right the flow starts at that step; with it,
                        // at the storage permission step. Both paths end in setAsSound.
                        if (canWriteSettings())
                            handleStoragePermission(FILE_SAVE_PERMISSION_FOR_RINGTONE, id);
                        else
                            handleWriteSettingsPermission(FILE_SAVE_PERMISSION_FOR_RINGTONE, id);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            handleStoragePermission(FILE_SAVE_PERMISSION_FOR_NOTIFICATION_SOUND, id);
                        else
                            handleWriteSettingsPermission(FILE_SAVE_PERMISSION_FOR_NOTIFICATION_SOUND, id);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            handleStoragePermission(FILE_SAVE_PERMISSION_FOR_ALARM_SOUND, id);
                        else
                            handleWriteSettingsPermission(FILE_SAVE_PERMISSION_FOR_ALARM_SOUND, id);
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        // Shares a text line describing the chosen track, or naming the app when
                        // describeTrack gives an empty text, through an ACTION_SEND intent.
                        Intent intent = null;
                        if (null != playlist) {
                            AudioItem currentItem;
                            currentItem = playlist.getItem(id);
                            if (null != currentItem) {
                                String title = describeTrack(currentItem);
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to,
                                            AppNameResolver.getName(this, appNameResId));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog starts the lookup
                // for it.
                case 6:
                    if (null != playlist) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (null != currentItem) {
                            currentItem.type.isLive();
                            gettingTrackInfoItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Queues a download when the item is downloadable and not live. With the cache
                // service bound the call goes to it directly; otherwise the same request goes out
                // as a DOWNLOAD intent, here with AUTOPLAY true.
                case 11:
                    if (null != playlist) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (null != currentItem && currentItem.isDownloadable()
                                && !currentItem.type.isLive()) {
                            if (null != audioCacheService)
                                audioCacheService.download(currentItem.uri, false, true);
                            else {
                                Intent intent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the entry above, with AUTOPLAY false.
                case 12:
                    if (null != playlist) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (null != currentItem && currentItem.isDownloadable()
                                && !currentItem.type.isLive()) {
                            if (null != audioCacheService)
                                audioCacheService.download(currentItem.uri, false, false);
                            else {
                                Intent intent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13:
                    if (null != playlist && null != audioCacheService) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (null != currentItem)
                            audioCacheService.cancelDownload(currentItem.uri);
                    }
                    break;

                // Both entries start the chosen track.
                case 14:
                    playTrackAt(id);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(id);
                    eventName = getEventName();
                    activityTitle = getActivityTitleForAnalytics();
                    break;

                // Pauses only the row that is current in the list the service is playing; other
                // rows are ignored.
                case 16:
                    if (null != audioService && null != playlist) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Same rule as pause, sending a stop.
                case 17:
                    if (null != audioService && null != playlist) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Rewinds a track. For the current track of the playing list the service seeks to
                // 0 and the stored cache progress resets too; for any other row only the cache
                // progress resets, which needs the cache service. The list redraws when anything
                // changed.
                case 18:
                    if (null != audioService && null != playlist) {
                        boolean updated = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (null != audioCacheService)
                                audioCacheService.setProgress(playlist.getUri(id), 0);

                            updated = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or by a DELETE intent when it
                // is not bound.
                case 19:
                    if (null != playlist) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (null != currentItem) {
                            if (null != audioCacheService)
                                audioCacheService.deleteFile(currentItem.uri);
                            else {
                                Intent intent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the layout and controls, restores saved state, then gets the playlist one of three
     * ways: from the manager when the list can be expanded, straight from resources when it
     * cannot, or by waiting when the manager is already loading. The first and third paths finish
     * later in PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio30916_activity_title);

        // The controls layout inflates into the stub; NO_ID lets the inflated root keep the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (null == view)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == APP_NAME_UNDEFINED)
            appNameResId = AppNameResolver.getNameResId(this);

        boolean needInitialTrackInfoCheck;

        // Restores the dialog values, the status title, the refresh flags and expandability kept
        // by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackInfoItem = (AudioItem)
                    savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending lookup or an open info dialog at save time counts as needing a fresh
            // check, which makes the load below pass an age of 0.
            needInitialTrackInfoCheck = null != gettingTrackInfoItem || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            needInitialTrackInfoCheck = false;
        }

        refreshPending = false;

        // With no load running, the track arrays decide whether the list must go through the
        // manager.
        if (false == Audio30916_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio30916_track_types,
                    R.array.Audio30916_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a day-old playlist unless track info is being shown.
                startPlaylistLoad(!showingTrackInfo && !needInitialTrackInfoCheck ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A plain list is built synchronously from the four resource arrays with the
                // stored modes, so the adapter fills at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio30916/playlist_280817_62321_30916";
                Playlist.PlaylistExpander resources = expander.addTracks(this,
                        R.array.Audio30916_track_files,
                        R.array.Audio30916_track_titles,
                        R.array.Audio30916_track_descriptions,
                        R.array.Audio30916_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                setupAdapter();
            }
        } else {
            // A load from before recreation is still running; only a fresh start recomputes
            // expandability, since a recreation already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio30916_track_types,
                        R.array.Audio30916_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in flight shows the refresh progress, or marks it for when the menu is
            // created.
            if (Audio30916_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
            rotation = display.getRotation();

        // First coloring from the theme; onToolbarSwatchReady may recolor later with the swatch's
        // contrast color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates its content into trackInfoView,
     * which onPrepareDialog fills; closing it by OK or cancel clears showingTrackInfo so it is not
     * restored. The progress dialog cancels the running lookup when the user backs out.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, a cancel only dismisses the dialog and the pending
                        // item stays set.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and remembers the
     * refresh item so showRefreshAction can work on it later. Progress asked for before the menu
     * existed is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any running lookup and drops the service reference once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String title;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text comes from the service's now-playing text when it has a track,
                // skipping the no_track placeholder and adding the url when the item asks for it;
                // otherwise from the local current item; otherwise from the app name.
                title = "";
                if (null != audioService && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (null != text && text.length() > 0
                            && !text.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, text);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem) {
                        if (currentItem.showsUri()) {
                            if (title.length() > 0)
                                title = title + " ";

                            title = title + currentItem.uri;
                        }
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to,
                            AppNameResolver.getName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (null != audioService) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // The list position is saved before the refresh so setupAdapter can return to it once
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;

            // handled stays false for the shuffle items, so the base class sees them too.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items act only with a list loaded; without one the base class gets them.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This entry reports in every case that there is no current track.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state whenever the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For the info dialog each of artist, album, year, stream status and
     * description shows its heading, line and text only when its value is non-empty, and the title
     * falls back to track_has_no_title. For the progress dialog it starts the lookup that fits the
     * item: a page fetch for live items, an asset read for bundled files, or a remote read for
     * other urls.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (null != trackInfoView) {
                    View view;
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        if (null != trackInfoTitle && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    View[] headingLines = new View[2];
                    headingLines[0] = trackInfoView.findViewById(R.id.artist_heading);
                    headingLines[1] = trackInfoView.findViewById(R.id.artist_line);
                    int visibility = View.VISIBLE;
                    view = trackInfoView.findViewById(R.id.artist_text);

                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != headingLines[0])
                            headingLines[0].setVisibility(visibility);
                        if (null != headingLines[1])
                            headingLines[1].setVisibility(visibility);
                        if (null != view) {
                            textView = (TextView) view;
                            textView.setText(trackInfoArtist);
                            view.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (null != headingLines[0])
                            headingLines[0].setVisibility(visibility);
                        if (null != headingLines[1])
                            headingLines[1].setVisibility(visibility);
                        if (null != view)
                            view.setVisibility(visibility);
                    }

                    headingLines[0] = trackInfoView.findViewById(R.id.album_heading);
                    headingLines[1] = trackInfoView.findViewById(R.id.album_line);
                    visibility = View.VISIBLE;
                    view = trackInfoView.findViewById(R.id.album_text);

                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != headingLines[0])
                            headingLines[0].setVisibility(visibility);
                        if (null != headingLines[1])
                            headingLines[1].setVisibility(visibility);
                        if (null != view) {
                            textView = (TextView) view;
                            textView.setText(trackInfoAlbum);
                            view.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (null != headingLines[0])
                            headingLines[0].setVisibility(visibility);
                        if (null != headingLines[1])
                            headingLines[1].setVisibility(visibility);
                        if (null != view)
                            view.setVisibility(visibility);
                    }

                    headingLines[0] = trackInfoView.findViewById(R.id.year_heading);
                    headingLines[1] = trackInfoView.findViewById(R.id.year_line);
                    visibility = View.VISIBLE;
                    view = trackInfoView.findViewById(R.id.year_text);

                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != headingLines[0])
                            headingLines[0].setVisibility(visibility);
                        if (null != headingLines[1])
                            headingLines[1].setVisibility(visibility);
                        if (null != view) {
                            textView = (TextView) view;
                            textView.setText(trackInfoYear);
                            view.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (null != headingLines[0])
                            headingLines[0].setVisibility(visibility);
                        if (null != headingLines[1])
                            headingLines[1].setVisibility(visibility);
                        if (null != view)
                            view.setVisibility(visibility);
                    }

                    headingLines[0] = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headingLines[1] = trackInfoView.findViewById(R.id.shoutcast_line);
                    visibility = View.VISIBLE;
                    view = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != headingLines[0])
                            headingLines[0].setVisibility(visibility);
                        if (null != headingLines[1])
                            headingLines[1].setVisibility(visibility);
                        if (null != view) {
                            textView = (TextView) view;
                            textView.setText(trackInfoShoutcast);
                            view.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (null != headingLines[0])
                            headingLines[0].setVisibility(visibility);
                        if (null != headingLines[1])
                            headingLines[1].setVisibility(visibility);
                        if (null != view)
                            view.setVisibility(visibility);
                    }

                    headingLines[0] = trackInfoView.findViewById(R.id.description_heading);
                    headingLines[1] = trackInfoView.findViewById(R.id.description_line);
                    visibility = View.VISIBLE;
                    view = trackInfoView.findViewById(R.id.description_text);

                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != headingLines[0])
                            headingLines[0].setVisibility(visibility);
                        if (null != headingLines[1])
                            headingLines[1].setVisibility(visibility);
                        if (null != view) {
                            textView = (TextView) view;
                            textView.setText(trackInfoDescription);
                            view.setVisibility(visibility);
                            // The scroll is posted so it runs after the dialog lays out the
                            // description; before layout the scroll view has no content height to
                            // scroll in.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        visibility = View.GONE;
                        if (null != headingLines[0])
                            headingLines[0].setVisibility(visibility);
                        if (null != headingLines[1])
                            headingLines[1].setVisibility(visibility);
                        if (null != view)
                            view.setVisibility(visibility);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = gettingTrackInfoItem;
            if (null != item) {
                // A live url that last gave bad html is not fetched again; the dialog shows with
                // empty info instead.
                if (item.type.isLive()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        TrackInfoLoader listener = new TrackInfoLoader(this, item);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoReadyListener listener = new TrackInfoReadyListener(this, item);
                    // Assets are opened through a file descriptor, with the playlist folder as
                    // prefix when set; for example folder "f" and uri "a" open "f/a".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (null != path && !"".equals(path))
                                fileName = path + "/" + fileName;

                            AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new ShowTrackInfoTask(this, item));
                        }
                    } else {
                        RemoteTrackInfoLoader remoteTask = new RemoteTrackInfoLoader(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, an error task is posted instead.
                if (null != handler)
                    handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int modeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(modeItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int modeItemId;
                switch (getRepeatMode()) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(modeItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to a storage request made by handleStoragePermission. A grant in the first result
     * sets the sound for the stored index with the type its code names; a denial does nothing.
     * Other codes go to the base class, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
            grantResults) {
        switch (requestCode) {
            case FILE_SAVE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case FILE_SAVE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case FILE_SAVE_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * An EXPANDED status means the list is expanded again. A SAVED status means it is reloaded if
     * at most a day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist depending on the manager's state.
        if (playlistExpandable) {
            // Ads refresh only on this path, when the list can be expanded.
            AdManager.refresh();
            PlaylistStatus status =
                    Audio30916_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog values and flags for recreation. The scroll offset is read from the live
     * scroll view only while the info dialog shows; otherwise no offset is saved and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != gettingTrackInfoItem)
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (null != view) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless a bind is already made or pending, registers the three
     * receivers when not yet registered, and syncs the seek bar. onStop undoes each of these, so
     * the pairs must stay matched.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and player type 0 go with the bind; BIND_AUTO_CREATE creates the
            // service when it is not running.
            Intent audioIntent = new Intent("com.cyrevik.souratealbaqarah.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless a save is running, cancels the cache task, stops the blink,
     * unbinds, unregisters the receivers, forgets the title view and seek bar so they are looked
     * up again, and clears the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio30916_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (null != cacheUpdateTask) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // The state broadcasts that stop the blink end here; onServiceConnected starts it again.
        stopBlinking();

        // Unbind here; the bound service keeps running. A bind still pending, or one whose
        // service went away, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A given toolbar color becomes the controls bar background; the contrast color, which may be
     * -1, goes to applyThemeColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contrastColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback. It works on
     * a worker thread through its activity field, and stops walking the list once cancelled. It
     * returns whether any entry changed, and onPostExecute then redraws the list.
     */
    private final class CacheUpdateTask extends AsyncTask {

        /**
         * The activity whose list and services the task reads; it must be set before execute.
         */
        Audio30916 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheUpdated = false;
            if (null != activity.playlist && null != activity.audioCacheService) {
                // Storage and connectivity are read once for the whole pass.
                boolean allowDelete = ConnectivityChecker.isStorageAvailable();
                boolean allowDownload = ConnectivityChecker.isConnected();

                if (null != activity.audioService) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // With the service on another list an empty item is used, so no row matches as
                    // current.
                    currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item)
                            continue;

                        String key = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // An entry marked saved loses the mark when storage is unavailable or
                            // its file is gone; for example a saved entry whose file was deleted
                            // turns unsaved.
                            if (cacheItem.saved && !(allowDelete && activity.hasCachedFile(key))) {
                                activity.audioCacheService.setSaved(key, false);
                                cacheUpdated = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries start downloading only while connected and when the
                            // item allows it.
                            if (allowDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                // An entry left playing or streaming is stopped unless it is the
                                // current track of the list in play.
                                if (!playingPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                        }

                        // The current track then takes the service's live state: streaming or
                        // playing while it plays, paused while paused.
                        if (playingPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.STREAMING);
                                    cacheUpdated = true;
                                } else {
                                    activity.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.PLAYING);
                                    cacheUpdated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(key,
                                        CacheItem.CacheState.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the saved marks are checked.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item)
                            continue;

                        String key = item.uri;
                        if (activity.audioCacheService.contains(key)
                                && activity.audioCacheService.getItem(key).saved
                                && !(allowDelete && activity.hasCachedFile(key))) {
                            activity.audioCacheService.setSaved(key, false);
                            cacheUpdated = true;
                        }
                    }
                }
            }

            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;

            // A cancelled task or a pass with no changes leaves the list untouched.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls. Every broadcast is dropped while the
     * service plays some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isServicePlayingPlaylist())
                return;

            if ("com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.STATE");
                intent.getIntExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState
                        .valueOf(state)) {
                    // While a track loads, the new title and the pause button show and the seek
                    // bar is zeroed.
                    case Preparing:
                        if (null != audioService)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A pause starts the blink; Preparing, Playing and Stopped end it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A no_track title stays; any other title clears on stop.
                        if (null == statusText || statusText.equals(getString(R.string.no_track)))
                            break;

                        setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Each state change redraws the list so the rows follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else if ("com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.cyrevik.souratealbaqarah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text arriving while the service is stopped is
                // blanked unless the title already reads no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState()
                                == AudioService.PlaybackState
                                .Stopped && null != statusText &&
                                !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                } else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            } else if ("com.cyrevik.souratealbaqarah.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.ERROR_MESSAGE");
                // A message, when present, replaces the title.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist manager's answers. A loaded or expanded list replaces the local one with
     * the stored modes applied and goes to the adapter and the service; a list that could not be
     * loaded is expanded instead; an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and either has no list or has the same tracks as
                // the old local list; a service playing another screen's list gives false and
                // keeps its list.
                boolean serviceHasPlaylist = !(audioService == null
                        || null != audioService.getPlaylist()
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the list is swapped, so the stored choices override
                // whatever the loaded list held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio30916_PlaylistManager.getLoadedPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    setupAdapter();
                    refreshIndicators();
                    // The loaded list is saved back at once.
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (null != audioService && true == isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is built by expansion.
                expandPlaylist();
            } else if ("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = !(audioService == null
                        || null != audioService.getPlaylist()
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio30916_PlaylistManager.getLoadedPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    setupAdapter();
                    refreshIndicators();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress ends even when no list came back.
                hideRefreshAction();
            } else if ("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved.
            } else if ("com.cyrevik.souratealbaqarah.Audio30916.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws when the STATUS extra is not a PlaylistStatus name.
                    // Only an expansion error needs handling here, because it ends the refresh
                    // progress.
                    PlaylistStatus errorStatus =
                            PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
