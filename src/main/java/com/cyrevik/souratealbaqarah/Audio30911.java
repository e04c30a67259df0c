/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while Audio30911_PlaylistManager loads, expands and saves that playlist in the
 * background and answers with broadcasts. onCreate either builds the playlist from resource arrays
 * or asks the manager for it. onStart binds the player and registers the three receivers, and
 * onStop saves the playlist, unbinds and unregisters, so these calls must stay paired. The
 * playlist field is shared with the service: when both hold the same playlist, previous and next
 * go to the service, otherwise they only move the local cursor. Shuffle and repeat modes live in a
 * shared preferences file and are read back whenever a playlist is built, a menu is shown or an
 * indicator is drawn, and context menu items set a track as a system sound after permission steps
 * or fetch its info into a dialog.
 */
package com.cyrevik.souratealbaqarah;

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

/**
 * Acts as the click listener for the transport buttons and as the adapter's listener for row taps
 * and per-row context menus, so the adapter calls back into onTrackSelected and onCreateTrackMenu
 * with row indexes that double as playlist indexes.
 */
public class Audio30911 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackActionListener, AudioListAdapter.OnTrackMenuListener {
    private static boolean initialized;
    /**
     * Shared by every instance; created once in the static block and used only by
     * isParentReachable, with the string "material" as its key.
     */
    private static AndromoActivity.ParentChecker themeHelper;
    /**
     * String resource id of the app name, -1 until onCreate resolves it through AppNameResolver.
     * The share paths use it for their fallback text when a track label comes out empty.
     */
    int appNameResId;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set only by cacheConnection. While it is null, the download and delete menu actions fall
     * back to intents that start AudioCacheService instead of calling it, and the cache sync task
     * does nothing.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Drives the blinking elapsed-time label while paused. It is started on the Paused state, on a
     * reconnect while paused and after a playlist load while paused, and stopped, with the label
     * forced visible, on Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer blinkRunnable;
    /**
     * Phase of the blink: true means the next tick shows the label, false means it hides it.
     */
    private boolean blinkOn;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configurationChanging;
    /**
     * Display rotation read in onCreate; stays -1 when no default display was returned.
     */
    private int displayRotation;
    /**
     * Tint for the transport controls and for mode indicators that are on; defaultTint colors
     * indicators that are off. Both start at the same fixed value and are replaced by
     * applyThemeColors.
     */
    private int accentTint;
    private int defaultTint;
    private final Handler handler;
    private ImageButton pauseButton;
    /**
     * The list this screen shows. After the service connects it may be replaced by the service's
     * own instance, so both sides then change one object's index, modes and state.
     */
    private Playlist playlist;
    private AudioCacheStore playlistLoader;
    private ImageButton playButton;
    private boolean playlistExpandable;
    private ServiceConnection playerConnection;
    /**
     * Request code of a set-as-sound action waiting on a permission step: 1 ringtone, 2
     * notification, 3 alarm, -1 none. pendingTrackIndex holds its track, and every path sets or
     * clears the two together.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private int swatchColor;
    /**
     * When true, the next service connection or track list update starts track 0 and then clears
     * it; onCreate sets it to false.
     */
    private boolean needsRefresh;
    private boolean alarmMenuEnabled;
    private boolean notificationMenuEnabled;
    /**
     * Set when the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu starts it then. Saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding
     * stays true from each bindService call until onStop, which is why onStop unbinds when either
     * one is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean shareButtonEnabled;
    private boolean shareMenuEnabled;
    /**
     * Whether the options menu keeps the refresh item; true only for playlists the manager can
     * expand, and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; saved so its content survives
     * recreation, and cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's content, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private PlayerType playerType;
    private Runnable progressUpdater;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Texts for the info dialog's rows, filled by showTrackInfo and saved in the instance state. A
     * null or empty value hides the whole row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while progress dialog 3 is pending and
     * is saved under GettingTrackInfo so the lookup can start again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Last text given to the title view, saved under StatusText and compared with the no_track
     * string when playback stops or the now-playing text changes.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A single Toast reused by showToast for mode changes.
     */
    private Toast toast;
    private boolean ringtoneMenuEnabled;
    private ServiceConnection cacheConnection;
    /**
     * URI of a live stream whose metadata page is not fetched again. Declared volatile, so a value
     * written on another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    
    static {
        Audio30911.themeHelper = new ParentChecker();
        Audio30911.initialized = true;
    }
    
    public Audio30911() {
        super();
        // All service and view references start empty. The -1 values mean no pending permission
        // request, no resolved app name and no known rotation.
        this.toast = null;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        // Replaced in onStart by the value from PodcastPreferences.
        this.playerType = PlayerType.STREAM;
        this.accentTint = -536870913;
        this.defaultTint = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareButtonEnabled = true;
        this.blinkOn = false;
        // A Handler made with no looper argument binds to the thread constructing it, the main
        // thread for an activity, so runnables posted from lookup callbacks run on the UI thread.
        this.handler = new Handler();
        this.appNameResId = -1;
        this.displayRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the running AudioService; the instance taken
                // from it is what the rest of the activity calls directly.
                final ServiceBinder serviceBinder = (ServiceBinder) binder;
                Audio30911.this.audioService = (AudioService) serviceBinder.serviceReference.get();
                Audio30911.this.serviceBound = true;
                // The seek bar, time labels and play/pause buttons are refreshed first, now that
                // position, duration and state can be read from the service.
                Audio30911.this.updateSeekBar();
                // A reconnect while paused on this list restarts the blinking time label. Without
                // this the paused state would look like a frozen play state.
                if (Audio30911.this.isCurrentPlaylistPlaying() && Audio30911.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio30911.this.blinkRunnable != null) {
                    Audio30911.this.blinkRunnable.start();
                }
                // Reconciles the two playlists. A service with a missing or empty playlist takes
                // this one. A service already holding the same playlist keeps its instance, and
                // this activity and the adapter adopt it so both sides share its index and
                // playback state. A service holding a different playlist is left alone, and the
                // controls then stay disabled because isCurrentPlaylistPlaying is false.
                if (Audio30911.this.playlist != null && Audio30911.this.audioService != null) {
                    final Playlist servicePlaylist = Audio30911.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio30911.this.audioService.setPlaylist(Audio30911.this.playlist);
                        Audio30911.this.audioService.startPosition = 0;
                        Audio30911.this.audioService.setAutoStart(false);
                    }
                    else if (Audio30911.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio30911.this.playlist = servicePlaylist;
                        Audio30911.this.audioService.startPosition = 0;
                        Audio30911.this.audioService.setAutoStart(false);
                        final AudioListAdapter audioListAdapter = (AudioListAdapter) Audio30911.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending refresh starts the first track as soon as a service is available,
                    // then is cleared so it fires only once.
                    if (Audio30911.this.needsRefresh) {
                        Audio30911.this.playTrackAt(0);
                        Audio30911.this.needsRefresh = false;
                    }
                }
                // The indicators are redrawn from the stored preferences, not from the service's
                // playlist, so the persisted modes win on screen.
                Audio30911.this.updateShuffleIndicator(Audio30911.this.loadShuffleMode());
                Audio30911.this.updateRepeatIndicator(Audio30911.this.loadRepeatMode());
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag changes: audioService keeps its last reference, and serviceBinding
                // stays true, so onStop still calls unbindService.
                Audio30911.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                final ServiceBinder serviceBinder = (ServiceBinder) binder;
                // Same binder pattern as the player connection. The cache service is then pointed
                // at the cache file that belongs to this activity before any download or delete
                // call is made.
                Audio30911.this.audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
                Audio30911.this.cacheServiceBound = true;
                Audio30911.this.audioCacheService.selectAudio("Audio30911_cache.dat");
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                Audio30911.this.cacheServiceBound = false;
                Audio30911.this.playlistLoader = null;
            }
        };
        // Toggles the elapsed-time label on and off while playback is paused.
        this.blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Audio30911.this.timeCurrentView != null) {
                    if (Audio30911.this.blinkOn) {
                        Audio30911.this.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio30911.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    // Flips the phase for the next tick, the same as blinkOn = !blinkOn. VISIBLE
                    // and INVISIBLE keep the label's space, so nearby views do not shift.
                    boolean nextBlinkOn = false;
                    if (!Audio30911.this.blinkOn) {
                        nextBlinkOn = true;
                    }
                    Audio30911.this.blinkOn = nextBlinkOn;
                }
            }
        });
        // Polls the service once a second for the position and mirrors it in the seek bar and the
        // elapsed label. It reposts itself only while isPlaying is true, so pausing or stopping
        // ends the loop, and updateSeekBar or the Playing broadcast starts it again. A position of
        // -1 from the service is shown as 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Audio30911.this.audioService != null && Audio30911.this.seekBar != null) {
                    final int position = Audio30911.this.audioService.getPosition();
                    if (position != -1) {
                        Audio30911.this.seekBar.setProgress(position);
                        Audio30911.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio30911.this.seekBar.setProgress(position);
                        Audio30911.this.setCurrentTimeText("0:00");
                    }
                    if (Audio30911.this.audioService.isPlaying()) {
                        Audio30911.this.seekBar.postDelayed(Audio30911.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Applies the repeat mode, in this order, to the service, the local playlist, the indicator
     * and the preferences file that loadRepeatMode reads back. commit writes synchronously, so a
     * loadRepeatMode right after already returns the new value. A null or empty message skips the
     * toast, which the options menu paths rely on.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (Audio30911.this.audioService != null) {
            Audio30911.this.audioService.setRepeatMode(repeatMode);
        }
        if (Audio30911.this.playlist != null) {
            Audio30911.this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyrevik.souratealbaqarah.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Looks the view up lazily and caches it; when the layout has no time_total view, the text is
     * silently dropped. onStop does not clear this cache.
     */
    private void setTotalTimeText(final String text) {
        if (Audio30911.this.timeTotalView == null) {
            Audio30911.this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (Audio30911.this.timeTotalView != null) {
            Audio30911.this.timeTotalView.setText(text);
        }
    }
    
    /**
     * ringtoneType is the sound type: 1 ringtone, 2 notification, 4 alarm. Any other
     * type makes getRingtoneTypeName throw. The work is done by SetRingtoneService, and its
     * outcome comes back as a broadcast.
     */
    private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
        // Checks run in order: external storage must be mounted ("mounted" is the value of
        // Environment.MEDIA_MOUNTED), a playlist must exist, the index must be valid, and the item
        // must not be a live stream; a ringtone, type 1, also needs telephony. Each failed check
        // ends in its own long toast. Example: alarm, type 4, on a valid non-live track starts
        // SetRingtoneService with the item, the playlist folder and type 4.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (Audio30911.this.playlist != null) {
                AudioItem audioItem;
                if (Audio30911.this.playlist.isValidIndex(trackIndex)) {
                    audioItem = Audio30911.this.playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_FOLDER", Audio30911.this.playlist.folder);
                        intent.putExtra("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Remembers the text in statusText even when no title view is found, so it is still saved in
     * the instance state and restored by onCreate.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (Audio30911.this.trackTitleView == null) {
            Audio30911.this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (Audio30911.this.trackTitleView != null) {
            Audio30911.this.trackTitleView.setText(text);
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (Audio30911.this.timeCurrentView == null) {
            Audio30911.this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (Audio30911.this.timeCurrentView != null) {
            Audio30911.this.timeCurrentView.setText(text);
        }
    }
    
    /**
     * The seek bar is looked up again on every call because onStop clears the cached reference. It
     * is enabled only while the service holds this playlist; then its range is the track duration
     * and its progress the current position, both in the units the service reports and formatted
     * by TimeFormatter. If the service is playing, the once-a-second poll is scheduled.
     */
    private void updateSeekBar() {
        Audio30911.this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (Audio30911.this.seekBar != null) {
            if (Audio30911.this.audioService != null && this.isCurrentPlaylistPlaying()) {
                Audio30911.this.seekBar.setEnabled(true);
                if (Audio30911.this.audioService.hasTrack()) {
                    Audio30911.this.seekBar.setMax(Audio30911.this.audioService.getDuration());
                    // The title is only taken from the service when no title view is cached, which
                    // playTrackAt and onStop arrange by clearing the reference.
                    if (Audio30911.this.trackTitleView == null) {
                        this.setTrackTitle(Audio30911.this.audioService.getNowPlayingText());
                    }
                    final int position = Audio30911.this.audioService.getPosition();
                    if (position != -1) {
                        Audio30911.this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio30911.this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = Audio30911.this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (Audio30911.this.audioService.isPlaying()) {
                        Audio30911.this.seekBar.postDelayed(Audio30911.this.progressUpdater, 1000L);
                    }
                }
                else {
                    Audio30911.this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist;
                // setProgress calls from the poll arrive with fromUser false and are ignored. The
                // elapsed label follows the drag either way.
                Audio30911.this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio30911.this.audioService != null) {
                            if (Audio30911.this.isCurrentPlaylistPlaying()) {
                                Audio30911.this.audioService.seekTo(progress);
                            }
                            Audio30911.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Play or pause is chosen from the service's live state each time the bar is
                // refreshed.
                this.updatePlayPauseButtons(Audio30911.this.audioService.isPlaying());
            }
            else {
                Audio30911.this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Answers whether the service holds the same playlist as judged by isSamePlaylist. It does not
     * look at whether audio is playing, so a paused or stopped service on this playlist also
     * counts, and every control gated by it behaves that way.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean samePlaylist;
        if (Audio30911.this.audioService != null && Audio30911.this.playlist != null && Audio30911.this.playlist.isSamePlaylist(Audio30911.this.audioService.getPlaylist())) {
            samePlaylist = true;
        }
        else {
            samePlaylist = false;
        }
        return samePlaylist;
    }
    
    /**
     * A color of -1 means none was supplied, so the accent comes from the toolbar theme's text
     * color, or keeps its previous value when the theme has no toolbar_theme attribute.
     * defaultTint then starts as the accent and is replaced by the same theme's secondary color.
     * Every transport control and time label gets the accent.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            Audio30911.this.accentTint = color;
        }
        else {
            final int toolbarThemeId = ThemeUtils.getAttrResourceId(Audio30911.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Audio30911.this.accentTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio30911.this, toolbarThemeId));
            }
        }
        Audio30911.this.defaultTint = Audio30911.this.accentTint;
        final int secondaryThemeId = ThemeUtils.getAttrResourceId(Audio30911.this, R.attr.toolbar_theme);
        if (secondaryThemeId != 0) {
            Audio30911.this.defaultTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio30911.this, secondaryThemeId), Audio30911.this.accentTint);
        }
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(Audio30911.this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(Audio30911.this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(Audio30911.this.accentTint);
        }
        final TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(Audio30911.this.accentTint);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(Audio30911.this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(Audio30911.this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators keep the color of the mode they show.
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter((this.loadShuffleMode() == Playlist.ShuffleMode.SHUFFLE) ? Audio30911.this.accentTint : Audio30911.this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter((this.loadRepeatMode() != Playlist.RepeatMode.OFF) ? Audio30911.this.accentTint : Audio30911.this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(Audio30911.this.accentTint);
        }
    }
    
    /**
     * Before API level M the write-settings permission is granted at install time, so the runtime
     * check is skipped and true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }
    
    /**
     * Stores the pending action, then explains and opens the system write-settings screen. A
     * negative answer, any other button, or cancelling clears the pending values, so
     * onActivityResult does nothing.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        Audio30911.this.pendingRequestCode = pendingRequestCode;
        Audio30911.this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // BUTTON_NEGATIVE falls into default, so Cancel and any other button both clear
                // the pending action.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: 
                    default: {
                        Audio30911.this.pendingRequestCode = -1;
                        Audio30911.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page for this app itself rather
                        // than a list of all apps.
                        intent.setData(Uri.parse("package:com.cyrevik.souratealbaqarah"));
                        // The result comes back in onActivityResult with request code 50.
                        Audio30911.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio30911.this.pendingRequestCode = -1;
                Audio30911.this.pendingTrackIndex = -1;
            }
        });
    }
    
    private String getRingtoneTypeName(final int ringtoneType) {
        String typeName = null;
        // The accepted values 1, 2 and 4 are the sound types passed from
        // ensureStoragePermissionAndSetAsSound and onRequestPermissionsResult; the returned name
        // fills the unable-to-set messages.
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                typeName = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeName = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeName = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return typeName;
    }
    
    /**
     * Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        // "phone" is the name of the telephony system service.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephony = true;
        }
        else {
            telephony = false;
        }
        return telephony;
    }
    
    /**
     * The age is in milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter triggers expandPlaylist.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        // The file name and the maximum age travel as extras. onCreate passes one day normally and
        // 0 while the info dialog is shown or a lookup is pending; onRestart passes one day.
        final Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.action.LOAD", null, this, Audio30911_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30911_playlist.json");
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * The refresh item's action view is replaced by an indeterminate progress layout;
     * stopRefreshAnimation puts the plain item back.
     */
    private void startRefreshAnimation() {
        if (Audio30911.this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(Audio30911.this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            Audio30911.this.progressPending = false;
        }
        else {
            // Started again once the options menu has been created.
            Audio30911.this.progressPending = true;
        }
    }
    
    /**
     * progressPending is cleared even when no menu item exists, so a spinner requested earlier
     * does not start when the menu is built later.
     */
    private void stopRefreshAnimation() {
        if (Audio30911.this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(Audio30911.this.refreshMenuItem, (View) null);
        }
        Audio30911.this.progressPending = false;
    }
    
    /**
     * Called when a lookup ends, possibly from a task callback. The task and pending item are
     * cleared at once, and the dialog work is posted to the main-thread handler. The posted code
     * removes progress dialog 3, fills the info fields and shows dialog 2, whose onPrepareDialog
     * copies them into the views.
     */
    void showTrackInfo(final AudioItem pendingTrackInfoItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio30911.this.removeDialog(3);
                    // The object returned by TrackInfo2.empty() is matched by reference and
                    // treated like null: only the item's title is shown and the stream block stays
                    // blank.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title is the item title, a blank line, then
                        // the song title; without one it is the item title alone.
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio30911.this.trackInfoTitle = pendingTrackInfoItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            Audio30911.this.trackInfoTitle = pendingTrackInfoItem.title;
                        }
                        // Stream block: online or offline status, then current with unique
                        // listeners, peak, maximum and bitrate, each on its own line from string
                        // resources. Example: online 1, current 5 and unique 3 gives the online
                        // string, then the current-listeners line formatted with 5 and 3.
                        Audio30911.this.trackInfoShoutcast = ((trackInfo.online != 0) ? Audio30911.this.getString(R.string.metadata_status_online) : Audio30911.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio30911.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator + Audio30911.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSeparator + Audio30911.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSeparator + Audio30911.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    }
                    else {
                        Audio30911.this.trackInfoTitle = pendingTrackInfoItem.title;
                        Audio30911.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so their rows stay hidden; the
                    // description comes from the item itself.
                    Audio30911.this.trackInfoArtist = "";
                    Audio30911.this.trackInfoAlbum = "";
                    Audio30911.this.trackInfoYear = "";
                    Audio30911.this.trackInfoDescription = pendingTrackInfoItem.description;
                    // The scroll reset puts the new dialog at the top even if an older offset was
                    // saved.
                    Audio30911.this.trackInfoScrollY = 0;
                    Audio30911.this.showingTrackInfo = true;
                    Audio30911.this.showDialog(2);
                    Audio30911.this.differsFromLastBadHtml(pendingTrackInfoItem.uri);
                }
            });
        }
    }
    
    /** The track-info helpers' first step: the lookup is over. */
    static void clearTrackInfoTask(final Audio30911 owner) {
        owner.trackInfoTask = null;
    }
    
    /** The track-info helpers' second step: a fresh info dialog starts at its top. */
    static void resetTrackInfoScroll(final Audio30911 owner) {
        owner.trackInfoScrollY = 0;
    }
    
    /** The track-info helpers' third step: no item is waiting for its info any more. */
    static void clearPendingTrackInfoItem(final Audio30911 owner) {
        owner.pendingTrackInfoItem = null;
    }
    
    /**
     * Builds the share text for one item. With a title, the non-empty artist, album and year
     * follow in brackets in that order, comma separated; without a title the URI is used. Example:
     * title Intro and artist Reciter give "Intro (Reciter)", and adding album Part gives "Intro
     * (Reciter, Part)". If the item shows its URI, the URI follows after a space, and a non-empty
     * result is wrapped in the listening_to string.
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                }
                else {
                    hasAlbum = 0;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                }
                else {
                    hasYear = 0;
                }
                if (hasArtist || hasAlbum != 0 || hasYear != 0) {
                    label = title + " (";
                    if (hasArtist) {
                        String withArtist = label + artist;
                        if (hasAlbum != 0) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear != 0) {
                            withArtist = withArtist + ", " + year;
                        }
                        label = withArtist;
                    }
                    else if (hasAlbum != 0) {
                        String withAlbum = label + album;
                        if (hasYear != 0) {
                            withAlbum = withAlbum + ", " + year;
                        }
                        label = withAlbum;
                    }
                    else if (hasYear != 0) {
                        label = label + year;
                    }
                    label = label + ")";
                }
                else {
                    label = title;
                }
                if (audioItem.showsUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += audioItem.uri;
                }
            }
            else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    label = audioItem.uri;
                }
                else {
                    label = "";
                }
            }
        }
        // An empty text is returned as it is, so the caller falls back to the app name.
        return (label.length() > 0) ? this.getString(R.string.listening_to, label) : "";
    }
    
    /**
     * Pause shows only while playing this playlist. GONE lets the visible button take the
     * shared slot.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = false;
        // A playing service on another playlist still shows the play button here.
        if (playing && this.isCurrentPlaylistPlaying()) {
            showPause = true;
        }
        if (Audio30911.this.playButton == null) {
            Audio30911.this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (Audio30911.this.playButton != null) {
            if (showPause) {
                Audio30911.this.playButton.setVisibility(View.GONE);
            }
            else {
                Audio30911.this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (Audio30911.this.pauseButton == null) {
            Audio30911.this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (Audio30911.this.pauseButton != null) {
            if (showPause) {
                Audio30911.this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                Audio30911.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The mode goes to the local playlist first, shuffling it when turned on, then to the
     * service's playlist. The service's list is shuffled separately only when there is no local
     * playlist or hasSameOrder reports a different order from the local one. The mode is stored as
     * PLAYLIST_MODE for loadShuffleMode, and a non-empty message is toasted.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (Audio30911.this.playlist != null) {
            Audio30911.this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                Audio30911.this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (Audio30911.this.audioService != null) {
            servicePlaylist = Audio30911.this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (Audio30911.this.playlist == null || !servicePlaylist.hasSameOrder(Audio30911.this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyrevik.souratealbaqarah.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * The same click listener serves OK and Cancel, so callers switch on the which argument;
     * dismissing with back reaches only the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * The stored name defaults to OFF. Enum.valueOf either returns a constant or throws, so the
     * fallback to the playlist, the service and then OFF runs only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyrevik.souratealbaqarah.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (Audio30911.this.playlist != null) {
                repeatMode = Audio30911.this.playlist.repeatMode;
            }
            else if (Audio30911.this.audioService != null) {
                repeatMode = Audio30911.this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Moves the playlist's index first, then hands the whole playlist to the service and asks it
     * to play that index. Nothing plays when the adapter has no item at trackIndex or the service is not
     * connected yet, though the index has still moved.
     */
    private void playTrackAt(final int trackIndex) {
        if (Audio30911.this.playlist != null) {
            Audio30911.this.playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter) Audio30911.this.recyclerView.getAdapter();
        // The item is read from the adapter, not the playlist, so a row index with no adapter item
        // skips the service calls entirely.
        final AudioItem audioItem = (audioListAdapter != null) ? (AudioItem) audioListAdapter.getItem(trackIndex) : null;
        if (audioItem != null && Audio30911.this.audioService != null) {
            Audio30911.this.audioService.setPlaylist(Audio30911.this.playlist);
            Audio30911.this.audioService.startPosition = 0;
            Audio30911.this.audioService.setAutoStart(false);
            // The same intent both starts the service and, if unbound, binds it.
            final Intent intent = new Intent(Audio30911.this.audioService.getPlayAction(), null, this, Audio30911.this.audioService.getClass());
            intent.putExtra("com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar reload the title from
            // the service.
            Audio30911.this.trackTitleView = null;
            // When unbound, onServiceConnected refreshes the seek bar once the bind completes;
            // when bound, it is refreshed right away.
            if (!Audio30911.this.serviceBound) {
                Audio30911.this.serviceBinding = true;
                this.bindService(intent, Audio30911.this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyrevik.souratealbaqarah.AudioActivity", Context.MODE_PRIVATE);
        // Same rules as loadRepeatMode, with SEQUENTIAL as the default and the final fallback.
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (Audio30911.this.playlist != null) {
                shuffleMode = Audio30911.this.playlist.shuffleMode;
            }
            else if (Audio30911.this.audioService != null) {
                shuffleMode = Audio30911.this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK swaps in the repeat-one icon. OFF and any other value use the plain icon
            // with defaultTint, and ALL_TRACKS ends with the accent tint.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(Audio30911.this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(Audio30911.this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(Audio30911.this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(Audio30911.this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing several.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (Audio30911.this.toast == null) {
                Audio30911.this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (Audio30911.this.toast != null) {
                Audio30911.this.toast.setText(text);
                Audio30911.this.toast.show();
            }
        }
    }
    
    /**
     * The first value is a request code: 1 for ringtone, 2 for notification, 3 for alarm. The
     * second is the track index, stored in pendingTrackIndex. Example:
     * alarm on track 5 gives (3, 5) and ends in setTrackAsSound(5, 4).
     */
    private void ensureStoragePermissionAndSetAsSound(final int pendingRequestCode, final int pendingTrackIndex) {
        Audio30911.this.pendingRequestCode = pendingRequestCode;
        Audio30911.this.pendingTrackIndex = pendingTrackIndex;
        // Without storage permission the user either sees the explanation dialog first or gets the
        // system request straight away. Both paths finish in onRequestPermissionsResult with the
        // same request code, which maps it to a sound type.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio30911.this.pendingRequestCode = -1;
                                Audio30911.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code comes from the field, which was set above from
                                // the same argument.
                                ActivityCompat.requestPermissions(Audio30911.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio30911.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio30911.this.pendingRequestCode = -1;
                                Audio30911.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio30911.this.pendingRequestCode = -1;
                        Audio30911.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Request codes 1..3 map to ringtone, notification and alarm sound types.
            switch (pendingRequestCode) {
                case 1: {
                    this.setTrackAsSound(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(pendingTrackIndex, 4);
                    break;
                }
            }
            // Cleared after the direct path, since no result callback follows it.
            Audio30911.this.pendingRequestCode = -1;
            Audio30911.this.pendingTrackIndex = -1;
        }
    }
    
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SHUFFLE only changes the tint and keeps the current icon; every other mode restores
            // the shuffle icon with defaultTint.
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageView.setColorFilter(Audio30911.this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(Audio30911.this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    private boolean differsFromLastBadHtml(final String uri) {
        // False for a null URI. Example: lastBadHtml "x" and uri "x" give false, uri "y" gives
        // true, and with lastBadHtml null any non-null uri gives true.
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    // Hands the freshly loaded playlist to the service, keeping its current track when it matches.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareComparison();
                // When the service's list already matches, only the state is copied. Otherwise the
                // new playlist must be the same playlist as the service's, or the method returns
                // without handing anything over. The service's index is kept when its item is the
                // service's current item; otherwise that item is searched in the new list, first
                // as an item and then by URI, and a valid result becomes the new list's current
                // index.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state before it replaces the
                // service's list; a service without a list just receives the new one.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    
    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent, so it is in
     * place when the manager handles the intent. The PLAYLIST_SAVED reply is ignored by the
     * receiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.action.SAVE", null, this, Audio30911_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30911_playlist.json");
        Audio30911_PlaylistManager.setCurrentPlaylist(Audio30911.this.playlist);
        this.startService(intent);
    }
    
    /**
     * Starts an expansion of the resource-defined tracks. The slot first holds a playlist built
     * without tracks but carrying the id, stored modes and owner class, and the four resource
     * array ids tell the manager which tracks to add. With SAVE_AFTER_EXPANDING set, the result is
     * written to the same JSON file startPlaylistLoad reads. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio30911_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio30911/playlist_280817_62321_30911";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio30911_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30911_track_files);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30911_track_titles);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30911_track_descriptions);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30911_track_types);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30911_playlist.json");
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * The adapter is created once and afterwards only receives the new playlist, so row views and
     * listeners survive reloads. The scroll position comes from this activity's own preferences,
     * written by savePlaybackState. A pending refresh plays track 0 only when the service is
     * stopped or paused on another playlist, and is cleared either way.
     */
    private void updateTrackList() {
        if (Audio30911.this.recyclerView != null) {
            if (Audio30911.this.recyclerView.getAdapter() == null) {
                Audio30911.this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, Audio30911.this.playlist, R.layout.audio_list_row_audio30911));
            }
            else {
                final AudioListAdapter audioListAdapter = (AudioListAdapter) Audio30911.this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(Audio30911.this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (Audio30911.this.layoutManager != null) {
                    Audio30911.this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (Audio30911.this.needsRefresh && Audio30911.this.playlist != null && Audio30911.this.audioService != null) {
                final boolean samePlaylist = Audio30911.this.playlist.isSamePlaylist(Audio30911.this.audioService.getPlaylist());
                if (Audio30911.this.audioService.isStopped() || (Audio30911.this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                Audio30911.this.needsRefresh = false;
            }
        }
    }
    
    /**
     * The first fully visible row, the playlist's player state and its current index go to this
     * activity's preferences; updateTrackList reads listIndex back. Nothing is saved while the
     * layout manager does not exist.
     */
    private void savePlaybackState() {
        if (Audio30911.this.layoutManager != null) {
            int listIndex = Audio30911.this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, such as an empty list, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (Audio30911.this.playlist != null) {
                        edit.putString("playerState", Audio30911.this.playlist.playerState.name());
                        edit.putInt("currentTrack", Audio30911.this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the string "material".
        return Audio30911.themeHelper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50: returning from the system write-settings screen.
        if (requestCode == 50) {
            // The pending action resumes only when both values are still set, which holds after
            // the explanation dialog's OK; a permission still missing drops it.
            if (this.canWriteSettings()) {
                if (Audio30911.this.pendingRequestCode != -1 && Audio30911.this.pendingTrackIndex != -1) {
                    this.ensureStoragePermissionAndSetAsSound(Audio30911.this.pendingRequestCode, Audio30911.this.pendingTrackIndex);
                }
            }
            else {
                Audio30911.this.pendingRequestCode = -1;
                Audio30911.this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio30911_activity_title);
        // True when the saved state had the info dialog showing or a lookup pending; the playlist
        // load then uses a maximum age of 0.
        boolean trackInfoShownOrPending = false;
        // The controls layout is inflated before the button lookups below. Without it, every
        // findViewById for the controls returns null. With View.NO_ID as inflated id, the
        // inflated root keeps its own id.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (Audio30911.this.playButton == null) {
            Audio30911.this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (Audio30911.this.playButton != null) {
            Audio30911.this.playButton.setOnClickListener(this);
        }
        if (Audio30911.this.pauseButton == null) {
            Audio30911.this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (Audio30911.this.pauseButton != null) {
            Audio30911.this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (Audio30911.this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        Audio30911.this.layoutManager = new LinearLayoutManager(this);
        Audio30911.this.recyclerView.setLayoutManager(Audio30911.this.layoutManager);
        // Resolved once per instance; the -1 check keeps a value already set.
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameResolver.getNameResId(this);
        }
        // Restores the fields written by onSaveInstanceState. Each key must match its counterpart
        // there exactly, including LastBad7Html.
        if (bundle != null) {
            Audio30911.this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            Audio30911.this.lastBadHtml = bundle.getString("LastBad7Html");
            Audio30911.this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (Audio30911.this.pendingTrackInfoItem != null) {
                trackInfoShownOrPending = true;
            }
            else {
                trackInfoShownOrPending = Audio30911.this.showingTrackInfo;
            }
            Audio30911.this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            Audio30911.this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            Audio30911.this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            Audio30911.this.trackInfoYear = bundle.getString("TrackInfoYear");
            Audio30911.this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            Audio30911.this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            Audio30911.this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            Audio30911.this.statusText = bundle.getString("StatusText");
            if (Audio30911.this.statusText != null) {
                // The restored text is shown again before any service broadcast arrives.
                this.setTrackTitle(Audio30911.this.statusText);
            }
            Audio30911.this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            Audio30911.this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            Audio30911.this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Audio30911.this.needsRefresh = false;
        // When the manager is not already loading, an expandable playlist is requested from it and
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // playlistManagerReceiver. A non-expandable playlist is built here in memory from the four
        // resource arrays and shown at once.
        if (!Audio30911_PlaylistManager.isLoading(this)) {
            Audio30911.this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio30911_track_types, R.array.Audio30911_track_files);
            if (Audio30911.this.playlistExpandable) {
                Audio30911.this.needRefreshAction = true;
                long maxAge;
                if (!Audio30911.this.showingTrackInfo && !trackInfoShownOrPending) {
                    // Reuse a saved playlist that is at most one day old.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                else {
                    maxAge = 0L;
                }
                this.startPlaylistLoad(maxAge);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio30911/playlist_280817_62321_30911";
                final Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Audio30911_track_files, R.array.Audio30911_track_titles, R.array.Audio30911_track_descriptions, R.array.Audio30911_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.loadShuffleMode();
                loadedExpander.repeatMode = this.loadRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                Audio30911.this.playlist = loadedExpander.build();
                this.updateTrackList();
            }
        }
        else {
            // A load already running is left alone. Only the flags are set, and only when there is
            // no saved state to restore them from; an expansion in progress shows the spinner.
            if (bundle == null) {
                Audio30911.this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio30911_track_types, R.array.Audio30911_track_files);
                Audio30911.this.needRefreshAction = Audio30911.this.playlistExpandable;
            }
            if (Audio30911_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the name of the window manager system service.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            Audio30911.this.displayRotation = defaultDisplay.getRotation();
        }
        // The first coloring derives everything from the theme; onToolbarSwatchReady repeats it
        // with the swatch's text color.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog ids: 3 is the progress dialog shown while a lookup runs, 2 the track info dialog.
        // Both are managed dialogs, so onPrepareDialog runs before each showing.
        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so a later showDialog(3) builds it afresh.
                        if (Audio30911.this.trackInfoTask != null) {
                            Audio30911.this.trackInfoTask.cancel(true);
                            Audio30911.this.trackInfoTask = null;
                            Audio30911.this.pendingTrackInfoItem = null;
                            Audio30911.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing either way clears the flag, so the dialog is not restored after
                        // recreation.
                        Audio30911.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio30911.this.showingTrackInfo = false;
                    }
                }).create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and asks for the playlist's current
                // index, or 0 without a playlist. Nothing happens while audioService is null.
                if (Audio30911.this.audioService != null) {
                    Audio30911.this.audioService.setPlaylist(Audio30911.this.playlist);
                    Audio30911.this.audioService.startPosition = 0;
                    final Intent intent = new Intent(Audio30911.this.audioService.getPlayAction(), null, this, Audio30911.this.audioService.getClass());
                    int currentIndex;
                    if (Audio30911.this.playlist != null) {
                        currentIndex = Audio30911.this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (Audio30911.this.audioService != null) {
                    // Pause and stop only send the service's own action intents.
                    this.startService(new Intent(Audio30911.this.audioService.getPauseAction(), null, this, Audio30911.this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (Audio30911.this.audioService != null) {
                    this.startService(new Intent(Audio30911.this.audioService.getStopAction(), null, this, Audio30911.this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, without playing
                // anything.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(Audio30911.this.audioService.getPreviousAction(), null, this, Audio30911.this.audioService.getClass()));
                }
                else if (Audio30911.this.playlist != null) {
                    Audio30911.this.playlist.previous();
                    final RecyclerView.Adapter adapter = Audio30911.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(Audio30911.this.audioService.getNextAction(), null, this, Audio30911.this.audioService.getClass()));
                }
                else if (Audio30911.this.playlist != null) {
                    Audio30911.this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = Audio30911.this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips the persisted value even if the
                // playlist object disagrees.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                switch (this.loadRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the track index and the group id the action, as set up in
        // onCreateTrackMenu. An id of -1 and any unknown group go to the superclass.
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Groups 1, 2 and 3, ringtone, notification and alarm, first need
                    // write-settings access and then storage permission; both steps keep the track
                    // index in the pending fields.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermissionAndSetAsSound(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                }
                case 19: {
                    // Group 19 deletes the cached file, directly when the cache service is bound,
                    // otherwise through a DELETE intent that starts it.
                    if (Audio30911.this.playlist != null) {
                        final AudioItem audioItem = Audio30911.this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (Audio30911.this.audioCacheService != null) {
                                Audio30911.this.audioCacheService.deleteFile(audioItem.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 18: {
                    // Group 18 resets the track's saved progress to 0; for the service's current
                    // track on this playlist it also seeks to 0. The list is redrawn only when
                    // something was reset.
                    if (Audio30911.this.audioService != null && Audio30911.this.playlist != null) {
                        boolean reset = false;
                        if (Audio30911.this.playlist.isSamePlaylist(Audio30911.this.audioService.getPlaylist()) && Audio30911.this.playlist.isCurrentIndex(itemId)) {
                            reset = true;
                        }
                        if (reset) {
                            Audio30911.this.audioService.startPosition = 0;
                            Audio30911.this.audioService.setAutoStart(false);
                            Audio30911.this.audioService.seekTo(0);
                            if (Audio30911.this.audioCacheService != null) {
                                Audio30911.this.audioCacheService.setProgress(Audio30911.this.playlist.getUri(itemId), 0);
                            }
                            reset = true;
                        }
                        else if (Audio30911.this.audioCacheService != null) {
                            Audio30911.this.audioCacheService.setProgress(Audio30911.this.playlist.getUri(itemId), 0);
                            reset = true;
                        }
                        if (reset) {
                            final RecyclerView.Adapter adapter = Audio30911.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 17: {
                    // Group 17 stops, and group 16 below pauses, only when the chosen row is the
                    // service's current track on this playlist.
                    if (Audio30911.this.audioService != null && Audio30911.this.playlist != null) {
                        boolean isCurrentTrack = false;
                        if (Audio30911.this.playlist.isSamePlaylist(Audio30911.this.audioService.getPlaylist()) && Audio30911.this.playlist.isCurrentIndex(itemId)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            Audio30911.this.audioService.startPosition = 0;
                            Audio30911.this.audioService.setAutoStart(false);
                            this.startService(new Intent(Audio30911.this.audioService.getStopAction(), null, this, Audio30911.this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 16: {
                    if (Audio30911.this.audioService != null && Audio30911.this.playlist != null) {
                        boolean isCurrentTrack = false;
                        if (Audio30911.this.playlist.isSamePlaylist(Audio30911.this.audioService.getPlaylist()) && Audio30911.this.playlist.isCurrentIndex(itemId)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            Audio30911.this.audioService.startPosition = 0;
                            Audio30911.this.audioService.setAutoStart(false);
                            this.startService(new Intent(Audio30911.this.audioService.getPauseAction(), null, this, Audio30911.this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 15: {
                    // Groups 15 and 14 both play the chosen track through playTrackAt.
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 14: {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 13: {
                    // Group 13 cancels the track's download and needs the bound cache service.
                    if (Audio30911.this.playlist != null && Audio30911.this.audioCacheService != null) {
                        final AudioItem audioItem = Audio30911.this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            Audio30911.this.audioCacheService.cancelDownload(audioItem.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 12: {
                    // Group 12 downloads without autoplay and group 11 with autoplay, only for
                    // downloadable, non-live items; without a bound cache service a DOWNLOAD
                    // intent carries the URI and the AUTOPLAY flag.
                    if (Audio30911.this.playlist != null) {
                        final AudioItem audioItem = Audio30911.this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (Audio30911.this.audioCacheService != null) {
                                Audio30911.this.audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            final Intent downloadIntent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    break;
                }
                case 11: {
                    if (Audio30911.this.playlist != null) {
                        final AudioItem audioItem = Audio30911.this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (Audio30911.this.audioCacheService != null) {
                                Audio30911.this.audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    if (Audio30911.this.playlist != null) {
                        // Group 6 stores the item and shows progress dialog 3, whose
                        // onPrepareDialog starts the lookup.
                        final AudioItem audioItem = Audio30911.this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            Audio30911.this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    // Group 4 shares the chosen track's label as plain text, falling back to the
                    // app name when the label is empty.
                    if (this.shareMenuEnabled) {
                        Intent shareIntent;
                        if (Audio30911.this.playlist != null) {
                            final AudioItem audioItem = Audio30911.this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = this.buildTrackLabel(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppNameResolver.getName(this, this.appNameResId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                shareIntent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermissionAndSetAsSound(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermissionAndSetAsSound(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    /**
     * Share is pinned to the action bar. Refresh is kept only for
     * expandable playlists, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareButtonEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept, and remembered for the spinner, only when the playlist can be
        // expanded; a spinner requested earlier starts now.
        if (this.needRefreshAction) {
            Audio30911.this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (Audio30911.this.progressPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            Audio30911.this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled and the service reference dropped; unbinding already
        // happened in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // With a track loaded in the service, the share text is its now-playing text,
                // unless that equals the no_track string, plus the item's URI when it shows one.
                // Otherwise the playlist's current item is described by buildTrackLabel, and an
                // empty text falls back to the app name.
                if (Audio30911.this.audioService != null && Audio30911.this.audioService.hasTrack()) {
                    final String nowPlayingText = Audio30911.this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = Audio30911.this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (Audio30911.this.playlist != null && Audio30911.this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackLabel(Audio30911.this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppNameResolver.getName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (Audio30911.this.audioService != null) {
                    this.startService(new Intent(Audio30911.this.audioService.getStopAction(), null, this, Audio30911.this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.refresh: {
                // Position and state are saved before expanding, so updateTrackList can scroll
                // back to the same row afterwards.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                // handled is false, so the superclass also sees these items after the mode change.
                handled = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items act only when a playlist exists; otherwise handled is false and
                // the superclass gets them.
                if (Audio30911.this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (Audio30911.this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (Audio30911.this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // List position and state are saved on every pause.
        this.savePlaybackState();
        this.configurationChanging = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // Each row group, a heading, a line and a text, is shown only when its field is
                // non-empty; an empty title shows the track_has_no_title string instead.
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; ScrollView
                        // clamps scrollTo to its content, which has no height before layout.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio30911.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Picks the lookup for the pending item. Every path finishes through one of this
            // screen's four track-info helpers, Audio30911TrackInfoListener to
            // Audio30911TrackInfoErrorRunnable.
            final AudioItem pendingTrackInfoItem = Audio30911.this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                if (pendingTrackInfoItem.type.isLive()) {
                    // A live stream whose URI equals lastBadHtml is not fetched again. It
                    // shows the empty metadata view immediately.
                    if (this.differsFromLastBadHtml(pendingTrackInfoItem.uri)) {
                        Audio30911.this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio30911TrackInfoListener(this, pendingTrackInfoItem));
                        Audio30911.this.trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
                    }
                }
                else {
                    Audio30911.this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final Audio30911TrackInfoCallback trackInfoCallback = new Audio30911TrackInfoCallback(this, pendingTrackInfoItem);
                    // Assets get an AssetInfoTask on a file descriptor, everything else a
                    // RemoteTrackInfoLoader on the URI; both report through trackInfoCallback.
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        Audio30911.this.trackInfoTask = assetInfoTask;
                        try {
                            final String uri = pendingTrackInfoItem.uri;
                            final String folder = Audio30911.this.playlist != null ? Audio30911.this.playlist.folder : null;
                            String assetPath;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + uri;
                            }
                            else {
                                assetPath = uri;
                            }
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed in the package.
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            // Clears the task and item so a later cancel or save finds nothing
                            // pending. The dialog, with the item's own title and description, is
                            // posted rather than shown inline during dialog preparation.
                            ex.printStackTrace();
                            Audio30911.this.trackInfoTask = null;
                            Audio30911.this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio30911TrackInfoRunnable(this, pendingTrackInfoItem));
                            }
                        }
                    }
                    else {
                        final RemoteTrackInfoLoader remoteTrackInfoLoader = new RemoteTrackInfoLoader(trackInfoCallback);
                        Audio30911.this.trackInfoTask = remoteTrackInfoLoader;
                        remoteTrackInfoLoader.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // Dialog 3 prepared with no pending item hands off to the error runnable.
                this.handler.post(new Audio30911TrackInfoErrorRunnable(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Marks the checked shuffle and repeat sub-items from the stored modes each time the menu
        // is about to show, so they follow toggles made with the indicator buttons.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode loadShuffleMode = this.loadShuffleMode();
                int checkedId;
                if (loadShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (loadRepeatMode) {
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4. An empty
     * results array, from an interrupted request, is treated as denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(Audio30911.this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(Audio30911.this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(Audio30911.this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared after every result, granted or not, including codes
        // passed to the superclass.
        Audio30911.this.pendingRequestCode = -1;
        Audio30911.this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status expands again,
        // SAVED reloads with a one-day maximum age, and other statuses do nothing here.
        if (Audio30911.this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio30911_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Audio30911.this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is written only when present, so onCreate reads back null otherwise.
        if (Audio30911.this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", Audio30911.this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", Audio30911.this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", Audio30911.this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // key is written and onCreate falls back to 0.
        if (Audio30911.this.showingTrackInfo && Audio30911.this.trackInfoView != null) {
            final View scrollView = Audio30911.this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                Audio30911.this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", Audio30911.this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", Audio30911.this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", Audio30911.this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", Audio30911.this.trackInfoArtist);
        bundle.putString("TrackInfoYear", Audio30911.this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", Audio30911.this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", Audio30911.this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", Audio30911.this.progressPending);
        bundle.putBoolean("NeedRefreshAction", Audio30911.this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", Audio30911.this.playlistExpandable);
        bundle.putString("StatusText", Audio30911.this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Audio30911.this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while the first is pending or live; it stays set
        // until onStop.
        if (!Audio30911.this.serviceBound && !Audio30911.this.serviceBinding) {
            Audio30911.this.serviceBinding = true;
            final Intent intent = new Intent("com.cyrevik.souratealbaqarah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
            // finishes the setup.
            this.bindService(intent, Audio30911.this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, and onStop unregisters and
        // clears it, so every register has exactly one unregister.
        if (Audio30911.this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrevik.souratealbaqarah.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            Audio30911.this.audioServiceReceiver = new AudioServiceReceiver();
            if (Audio30911.this.audioServiceReceiver != null) {
                this.registerReceiver(Audio30911.this.audioServiceReceiver, intentFilter);
            }
        }
        if (Audio30911.this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            Audio30911.this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (Audio30911.this.setRingtoneReceiver != null) {
                this.registerReceiver(Audio30911.this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (Audio30911.this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            Audio30911.this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (Audio30911.this.playlistManagerReceiver != null) {
                this.registerReceiver(Audio30911.this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Before the connection arrives this uses whatever audioService was last set; with none,
        // the seek bar is disabled.
        this.updateSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless a save is already running.
        if (Audio30911.this.playlistExpandable && !Audio30911_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // A cache sync still running is cancelled with interruption.
        if (Audio30911.this.cacheSyncTask != null) {
            Audio30911.this.cacheSyncTask.cancel(true);
            Audio30911.this.cacheSyncTask = null;
        }
        // The state broadcasts that stop the blink end here; onServiceConnected starts it again.
        if (Audio30911.this.blinkRunnable != null && Audio30911.this.timeCurrentView != null) {
            Audio30911.this.blinkRunnable.stop();
            Audio30911.this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        // A bind still pending, or one whose service went away, is released too.
        if (Audio30911.this.serviceBound || Audio30911.this.serviceBinding) {
            this.unbindService(Audio30911.this.playerConnection);
            Audio30911.this.serviceBound = false;
            Audio30911.this.serviceBinding = false;
        }
        if (Audio30911.this.audioServiceReceiver != null) {
            this.unregisterReceiver(Audio30911.this.audioServiceReceiver);
            Audio30911.this.audioServiceReceiver = null;
        }
        if (Audio30911.this.setRingtoneReceiver != null) {
            this.unregisterReceiver(Audio30911.this.setRingtoneReceiver);
            Audio30911.this.setRingtoneReceiver = null;
        }
        if (Audio30911.this.playlistManagerReceiver != null) {
            this.unregisterReceiver(Audio30911.this.playlistManagerReceiver);
            Audio30911.this.playlistManagerReceiver = null;
        }
        // Clearing the view references makes updateSeekBar and setTrackTitle find the views again
        // after a restart.
        Audio30911.this.trackTitleView = null;
        Audio30911.this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * -1 means no swatch color, and the background is kept. textColor is passed on, where -1 derives
     * colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            Audio30911.this.swatchColor = swatchColor;
            // The swatch becomes the background of the music controls bar.
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(Audio30911.this.swatchColor);
            }
        }
        this.applyThemeColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreateTrackMenu(final ContextMenu contextMenu, final int trackIndex) {
        // Items use the action as group id and the track index as item id, which
        // onContextItemSelected reads back. The ringtone entry needs telephony, the info entry an
        // item at that index, and an invalid index adds nothing.
        if (Audio30911.this.playlist != null && Audio30911.this.playlist.isValidIndex(trackIndex)) {
            final AudioItem item = Audio30911.this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (Audio30911.this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (Audio30911.this.notificationMenuEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (Audio30911.this.alarmMenuEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (Audio30911.this.shareMenuEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public void onTrackSelected(final int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex >= 0) {
            this.playTrackAt(trackIndex);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio30911_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    // Reconciles the cache state of every playlist item with the file system and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity; it must be assigned before execute, since doInBackground reads its
         * fields off the UI thread.
         */
        Audio30911 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            // With a service, each item is checked for a missing saved file, a queued download to
            // resume when connected and a stale playing or streaming state, and the service's
            // current item takes its state from the service. Without a service only the saved-file
            // check runs. Both loops stop early once the task is cancelled.
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
                final boolean connected = ConnectivityChecker.isConnected();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (samePlaylist) {
                        audioItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        audioItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.isSameTrack(audioItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(uri);
                                // A saved flag is cleared when storage is unavailable or the
                                // cached file no longer exists at its path.
                                if (item.saved && !(storageAvailable && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.activity.audioCacheService.getPath(uri)).exists())) {
                                    this.activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = item.state;
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        this.activity.audioCacheService.download(track.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem track = this.activity.playlist.getItem(j);
                        if (track != null) {
                            final String uri = track.uri;
                            if (this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).saved && !(storageAvailable && uri != null && uri.length() > 0 && new File(this.activity.audioCacheService.getPath(uri)).exists())) {
                                this.activity.audioCacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            // onPostExecute runs on the UI thread, so the adapter is notified there, and only when
            // something changed and the task was not cancelled.
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist.
            if (Audio30911.this.isCurrentPlaylistPlaying()) {
                if ("com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.STATE");
                    intent.getIntExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            // Preparing shows the service's title and the pause button, stops the
                            // blink and resets the position to 0:00.
                            if (Audio30911.this.audioService != null) {
                                Audio30911.this.setTrackTitle(Audio30911.this.audioService.getNowPlayingText());
                            }
                            Audio30911.this.updatePlayPauseButtons(true);
                            if (Audio30911.this.blinkRunnable != null && Audio30911.this.timeCurrentView != null) {
                                Audio30911.this.blinkRunnable.stop();
                                Audio30911.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Audio30911.this.seekBar != null) {
                                Audio30911.this.seekBar.setProgress(0);
                            }
                            Audio30911.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing refreshes the bar through updateSeekBar, which also restarts
                            // the once-a-second poll.
                            Audio30911.this.updateSeekBar();
                            Audio30911.this.updatePlayPauseButtons(true);
                            if (Audio30911.this.blinkRunnable != null && Audio30911.this.timeCurrentView != null) {
                                Audio30911.this.blinkRunnable.stop();
                                Audio30911.this.timeCurrentView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        }
                        case Paused: {
                            Audio30911.this.updatePlayPauseButtons(false);
                            if (Audio30911.this.blinkRunnable != null) {
                                Audio30911.this.blinkRunnable.start();
                                break;
                            }
                            break;
                        }
                        case Stopped: {
                            if (Audio30911.this.seekBar == null) {
                                Audio30911.this.seekBar = (SeekBar) Audio30911.this.findViewById(R.id.seekbar);
                            }
                            if (Audio30911.this.seekBar != null) {
                                Audio30911.this.seekBar.setProgress(0);
                            }
                            Audio30911.this.setCurrentTimeText("0:00");
                            Audio30911.this.updatePlayPauseButtons(false);
                            if (Audio30911.this.blinkRunnable != null && Audio30911.this.timeCurrentView != null) {
                                Audio30911.this.blinkRunnable.stop();
                                Audio30911.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // On stop, a title other than the no_track string is cleared.
                            if (Audio30911.this.statusText != null && !Audio30911.this.statusText.equals(Audio30911.this.getString(R.string.no_track))) {
                                Audio30911.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                    }
                    // Every state change redraws the list so the rows follow the new state.
                    final RecyclerView.Adapter adapter = Audio30911.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio30911.this.seekBar != null) {
                        // The position comes from the broadcast, and 0 when the extra is missing.
                        final int seekPosition = intent.getIntExtra("com.cyrevik.souratealbaqarah.extra.SEEK_POSITION", 0);
                        Audio30911.this.seekBar.setProgress(seekPosition);
                        Audio30911.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a non-empty text is blanked when
                    // the service is stopped and the title shows something other than no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio30911.this.audioService != null && Audio30911.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio30911.this.statusText != null && !Audio30911.this.statusText.equals(Audio30911.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = Audio30911.this.getString(R.string.no_track);
                    }
                    Audio30911.this.setTrackTitle(nowPlayingText);
                }
                else {
                    if ("com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED".equals(action)) {}
                    if ("com.cyrevik.souratealbaqarah.broadcast.ERROR".equals(action)) {
                        // A service error message replaces the title.
                        final String errorMessage = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio30911.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceFollows is decided against the old playlist before it is replaced: true
                // when the service exists and has either no playlist or the same one.
                boolean serviceFollows = true;
                if (Audio30911.this.audioService == null || Audio30911.this.audioService.getPlaylist() != null && !Audio30911.this.audioService.getPlaylist().isSamePlaylist(Audio30911.this.playlist)) {
                    serviceFollows = false;
                }
                final Playlist.RepeatMode loadRepeatMode = Audio30911.this.loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode = Audio30911.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio30911_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist replaces the local one and takes the stored modes;
                    // then the service, the list, the indicators and the saved file are updated in
                    // that order.
                    Audio30911.this.playlist = currentPlaylist;
                    Audio30911.this.playlist.repeatMode = loadRepeatMode;
                    Audio30911.this.playlist.shuffleMode = loadShuffleMode;
                    Audio30911.this.syncServicePlaylist(Audio30911.this.playlist);
                    Audio30911.this.updateTrackList();
                    Audio30911.this.updateShuffleIndicator(Audio30911.this.loadShuffleMode());
                    Audio30911.this.updateRepeatIndicator(Audio30911.this.loadRepeatMode());
                    Audio30911.this.savePlaylist();
                    // A service that followed the old playlist is given the new one outright after
                    // the sync.
                    if (serviceFollows) {
                        Audio30911.this.audioService.setPlaylist(Audio30911.this.playlist);
                        Audio30911.this.audioService.startPosition = 0;
                    }
                    Audio30911.this.updateSeekBar();
                    // A paused service on this playlist restarts the blink, as on reconnect.
                    if (Audio30911.this.audioService != null && Audio30911.this.isCurrentPlaylistPlaying() && Audio30911.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio30911.this.blinkRunnable != null) {
                        Audio30911.this.blinkRunnable.start();
                    }
                }
            }
            else if ("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing to load, the playlist is expanded from the resource arrays.
                Audio30911.this.expandPlaylist();
            }
            else if ("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED mirrors LOADED without the save, since expandPlaylist asked for
                // SAVE_AFTER_EXPANDING, and it always stops the spinner.
                boolean serviceFollows = true;
                if (Audio30911.this.audioService == null || Audio30911.this.audioService.getPlaylist() != null && !Audio30911.this.audioService.getPlaylist().isSamePlaylist(Audio30911.this.playlist)) {
                    serviceFollows = false;
                }
                final Playlist.RepeatMode loadRepeatMode2 = Audio30911.this.loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode2 = Audio30911.this.loadShuffleMode();
                final Playlist currentPlaylist2 = Audio30911_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio30911.this.playlist = currentPlaylist2;
                    Audio30911.this.playlist.repeatMode = loadRepeatMode2;
                    Audio30911.this.playlist.shuffleMode = loadShuffleMode2;
                    Audio30911.this.syncServicePlaylist(Audio30911.this.playlist);
                    Audio30911.this.updateTrackList();
                    Audio30911.this.updateShuffleIndicator(Audio30911.this.loadShuffleMode());
                    Audio30911.this.updateRepeatIndicator(Audio30911.this.loadRepeatMode());
                    if (serviceFollows) {
                        Audio30911.this.audioService.setPlaylist(Audio30911.this.playlist);
                        Audio30911.this.audioService.startPosition = 0;
                    }
                }
                Audio30911.this.stopRefreshAnimation();
            }
            else if (!"com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // PLAYLIST_SAVED needs no action; for ERROR, only an ERROR_EXPANDING status stops
                // the spinner.
                if ("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusName = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING: {
                                Audio30911.this.stopRefreshAnimation();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
