/*
 * Drives the bound AudioService from a playlist screen by sending it play, pause, stop, previous
 * and next intents that carry a track index, and mirrors its state broadcasts into the seek bar,
 * time labels and play/pause buttons. The playlist is either built directly from resource arrays
 * in onCreate or, when expandable, obtained from the playlist manager service, whose results come
 * back as broadcasts to PlaylistManagerReceiver through a static holder. onStart binds the service
 * and registers three receivers; onStop saves the playlist, unbinds and unregisters them. Shuffle
 * and repeat modes live in a shared preferences file that every read consults first. Setting a
 * track as a sound runs through a write-settings check, a storage permission and setItemAsSound,
 * with two pending fields carrying the request across callbacks.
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
 * Shows a list of audio tracks. The user can tap any track to
 * start playing that track.
 */

public class Audio30917 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackActionListener, AudioListAdapter.OnTrackMenuListener {

    /**
     * Shared by every instance of the activity; isParentReachable passes it this activity and a
     * style name to decide whether Up navigation has a parent to go to.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;

    // String resource of the app's name, resolved when the activity is created
    int appNameResId = -1;
    // Toolbar swatch color
    private int toolbarColor;
    // Bound audio playback service
    private AudioService audioService;
    // Audio cache service
    private AudioCacheService cacheService;
    // Whether the audio cache service is bound
    private boolean cacheBound;
    // Task that refreshes the cache states of the playlist tracks
    private CacheStateTask cacheCheckTask;
    // Track fields retrieved from metadata and other places
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics text that showTrackInfo builds from the fetched info, or an
     * empty string when there is none; an empty value hides that section of the info dialog.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the item's own description by showTrackInfo, not from fetched metadata, so it is
     * available even when the fetch yields nothing.
     */
    String trackInfoDescription;
    // Track being viewed for information
    AudioItem trackInfoItem;
    // Scroll position of the track description
    int trackInfoScrollY;
    // View containing the track information
    private View trackInfoView;
    // Used to retrieve track information
    TrackInfoTask trackInfoTask;
    // Flag to indicate whether the track information view is visible
    boolean showingTrackInfo;
    // Flag to indicate that the first track should be played once the playlist is available
    private boolean refreshPending;
    // Flag to indicate that the progress spinner needs to be shown when the Refresh action becomes possible
    private boolean progressPending;
    // Flag to indicate that the Refresh action is needed
    private boolean needRefreshAction;
    // Flag to indicate that the playlist can be expanded
    private boolean playlistExpandable;
    // Flag to indicate that a possible configuration change is in progress
    private boolean retainingInstance;
    // Text shown as the track title
    private String statusText;
    // Playlist displayed
    private Playlist playlist;
    // Playlist items view
    protected RecyclerView recyclerView;
    // Layout manager for the playlist items
    protected LinearLayoutManager layoutManager;
    // The Refresh action menu item
    private MenuItem refreshMenuItem;
    // Receives broadcasts from the Audio Service
    private AudioServiceReceiver audioServiceReceiver;
    // Receives broadcasts from the Set Ringtone service
    private SetRingtoneReceiver ringtoneReceiver;
    // Receives broadcasts from the Playlist Manager service
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service connection drops, together with the cacheBound flag.
     */
    private AudioCacheStore cacheSession;
    // Seek bar showing and changing the playback position
    private SeekBar seekBar;
    // View to show current stream position
    private TextView currentTimeView;
    // View to show total stream length
    private TextView totalTimeView;
    // View to show the track title
    private TextView trackTitleView;
    // Play button
    private ImageButton playButton;
    // Pause button
    private ImageButton pauseButton;

    /**
     * -1 means no request is pending. pendingRequestCode is the sound kind (1 ringtone, 2
     * notification, 3 alarm), and pendingTrackIndex holds the playlist position that setItemAsSound
     * receives.
     */
    private int pendingRequestCode = -1;
    /**
     * Both pending values go back to -1 together whenever a request ends: a denied or granted
     * permission result, a negative button, a cancelled dialog, a refused settings screen, or
     * after the sound has been set directly.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences at the start of every onStart, so a changed preference
     * applies the next time the activity comes to the front.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so repeated shuffle and repeat messages go
     * through one Toast object whose text is replaced before each show.
     */
    private Toast toast = null;

    /**
     * Both colors start equal; applyThemeColors overwrites them from the toolbar theme or the
     * swatch text color, and the mode indicators use inactiveColor to show an off mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks that
     * bindService has been called; onStart binds only when both are false, and onStop unbinds when
     * either is set, so each bind is paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag gates one context menu entry in onCreateTrackMenu and again the matching case in
     * onContextItemSelected; showShareAction instead decides whether the options menu keeps the
     * share item as an always-shown action or removes it.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the blink; the timer runnable shows the time view when it is true, hides it
     * when false, then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display captured in onCreate; it stays -1 when getDefaultDisplay
     * returns no display.
     */
    private int screenRotation = -1;

    /**
     * Playlist button action.
     *
     * @param view The view clicked.
     */

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; a null view is ignored and an unknown id falls
        // through every branch without effect.
        if(view == null) return;
        int id = view.getId();
            // Play first hands the activity's playlist to the service, so the TRACK_INDEX extra
            // indexes into this list; the index is the list's current one, or 0 when no playlist
            // exists. Without a bound service the tap does nothing.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                // Pause and stop only forward the action to the service; with no bound service the
                // taps are silently dropped.
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When the service is playing this same playlist, the previous-track step is
                // delegated to it; otherwise only the local list's current index moves back and
                // the rows are redrawn so the highlight follows, without starting playback.
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                // Same split as previous: the service advances when it plays this list, else the
                // local index advances with a MANUAL reason and the list is redrawn.
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle has two states, so each tap flips between SEQUENTIAL and SHUFFLE, read
                // from the preferences, and shows a toast naming the new state.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF; for example a tap while ONE_TRACK is stored switches to
                // ALL_TRACKS and shows the repeating-all message.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
    }

    /**
     * Returns the analytics event name for this activity.
     *
     * @return The analytics event name.
     */

    private static String getAnalyticsEventName() {
        // "Audio" lowercased is "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when a track in the list is selected. Plays that track.
     *
     * @param position The position of the selected track.
     */

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack, which
        // looks the item up through the adapter before anything is sent to the service.
        if(position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when the hosting activity is created.
     * Loads images or views, sets their attributes and assigns their listeners.
     *
     * @param savedInstanceState The saved instance state provided by onCreate.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar title comes from the activity's title string, the same resource
        // getActivityTitleForAnalytics returns.
        setToolbarTitle(R.string.Audio30917_activity_title);

        // The playback controls are not part of the main layout; they are inflated into the stub
        // here, and the stub is hidden if inflation produced no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if its field is still unset, and every button found
        // routes its clicks to onClick; a layout lacking a button simply leaves that control
        // inactive.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since unlike the buttons this lookup is used
        // without a null check; fixed size lets the list skip re-measuring itself when rows
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;

        // Resolved once per instance; the share actions use it to name the app when no track text
        // is available.
        if(appNameResId == -1) {
            appNameResId = AppNameResolver.getNameResId(this);
        }

        // Restores what onSaveInstanceState wrote. showTrackInfo becomes true when the info dialog
        // was showing or when a track's info was still being fetched, since a surviving
        // trackInfoItem means a lookup was interrupted.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo |= (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed back into the title view so the controls show the same
            // text after recreation.
            if(statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always false at creation; it is only ever consulted by updateRecyclerAdapter and
        // onServiceConnected.
        refreshPending = false;

        // When the playlist manager reports a load already in progress, no new load is requested
        // here; the result arrives later through PlaylistManagerReceiver once onStart has
        // registered it.
        if(!Audio30917_PlaylistManager.isLoading(this)) {
            // isExpandable looks at the track types and files arrays to decide whether the
            // playlist manager builds the list (expandable) or it is built directly here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio30917_track_types, R.array.Audio30917_track_files);
            // isExpandable inspects the track type and file arrays; an expandable list is produced
            // by the manager service, anything else is assembled synchronously here.
            if(playlistExpandable) {
                // Display the progress spinner when the menu becomes available
                needRefreshAction = true;
                // Load a saved playlist unless it is older than 24 hours
                long maxAge = (!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                startPlaylistLoad(maxAge);
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id matches the one expandPlaylist uses, so a list built here and one built
                // by the manager carry the same id.
                expander.id = "Audio30917/playlist_280817_62321_30917";
                expander = expander.addTracks(this,
                        R.array.Audio30917_track_files,
                        R.array.Audio30917_track_titles,
                        R.array.Audio30917_track_descriptions,
                        R.array.Audio30917_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes are taken from the preferences so a freshly built list keeps the user's
                // last shuffle and repeat choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // Attaches the adapter with the new list and scrolls to the saved row; the service
                // is handed the list later, in onServiceConnected.
                updateRecyclerAdapter();
            }
        } else {
            // Only on a fresh start are the expandable and refresh flags recomputed; after
            // recreation the values restored from the bundle are kept.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio30917_track_types, R.array.Audio30917_track_files);
            }
            // While the manager is still expanding, the spinner is requested now; if the menu does
            // not exist yet, showRefreshSpinner defers it through progressPending.
            if(Audio30917_PlaylistManager.isExpanding(this)) {
                // Wait for the service to respond
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of the initial rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            screenRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the control colors from the toolbar theme, since no
        // swatch text color is known yet.
        applyThemeColors(-1);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on each start; it is read here but the intents in this class send a fixed
        // player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start: bindRequested is set before bindService, and
        // serviceBound follows only when onServiceConnected runs.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and the same PLAYER_TYPE extra that the
            // play button sends; BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.cyrevik.souratealbaqarah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop nulls
        // the field after unregistering, so every start yields exactly one registration per
        // receiver.
        if(audioServiceReceiver == null) {
            // TRACK_CHANGED is registered but matches no branch in AudioServiceReceiver, so only
            // the other four actions change the UI.
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.souratealbaqarah.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // These actions report the outcome of startPlaylistLoad, savePlaylist and expandPlaylist
        // requests.
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start audioService is still null, so this call disables the bar;
        // onServiceConnected calls updateSeekBar again once the service arrives.
        updateSeekBar();
    }

    /**
     * Called when the activity is stopped.
     * Saves the playlist, unbinds from the service and unregisters the receivers.
     */

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if(playlistExpandable && !Audio30917_PlaylistManager.isSaving(this)) {
            // Only an expandable list is persisted, and not while the manager is already saving,
            // so stopping during a save does not queue a second one.
            savePlaylist();
        }

        // Stop calculating the cache state
        if(cacheCheckTask != null) {
            // cancel(true) may interrupt doInBackground; its loop also checks isCancelled between
            // tracks, and onPostExecute skips the redraw for a cancelled task.
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // The state broadcasts that stop the blink end here; onServiceConnected starts it again.
        stopBlinking();

        // A bind still pending, or one whose service went away, is released too.
        if(serviceBound || bindRequested) {
            // A bind whose connection never arrived is still released here, because bindService
            // was called for this connection.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Prevent memory leaks
        trackTitleView = null;
        // setTrackTitle and updateSeekBar look these views up again when they are next needed.
        seekBar = null;

        // Also clears progressPending, so a spinner deferred while stopped is not shown on return.
        hideRefreshSpinner();
    }

    /**
     * Called when the hosting activity is being restarted from stopped state.
     */

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only the expandable list depends on the manager: an EXPANDED status starts another
        // expand, a SAVED status reloads the saved file if it is under a day old, and any other
        // status changes nothing.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio30917_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the hosting activity is resumed.
     */

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the hosting activity is pausing.
     * Saves the list position.
     */

    @Override
    protected void onPause() {
        super.onPause();

        // Writes the top visible row and the playlist state now, since a paused activity may be
        // killed before it stops.
        savePosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again only when
        // the activity is being recreated for a configuration change, which happens after onPause.
        retainingInstance = false;
    }

    /**
     * Called to save UI state changes at the
     * time the activity is left.
     *
     * @param savedInstanceState The Bundle to receive the output.
     */

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only while its info is still being fetched; onCreate treats
        // its presence as a reason to reopen the info flow.
        if(trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the scroll position of the track information, if available
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the hosting activity is quitting.
     */

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info lookup is cancelled so it does not deliver into a destroyed activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // The service reference is dropped; the binding itself was already released in onStop.
        audioService = null;
    }

    /**
     * Creates the options menu for the activity.
     *
     * @param menu The options menu to create.
     * @return Whether the menu is shown.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Show the refresh menu item
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Responds to the user tapping an options menu item.
     *
     * @param item The item tapped.
     * @return Whether the item was handled.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {

            case R.id.share: {
                String message = "";
                // When the service holds a track, the message uses its now-playing text unless
                // that text is empty or the no-track placeholder. Example: a title "Track A" on an
                // item that shows its uri gives the listening text for "Track A", then a space,
                // then the uri.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.showsUri()) {
                        if(message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }
                // When nothing produced text, the message falls back to the app name, so the share
                // intent never carries an empty string.
                if(message.length() == 0) {
                    String appName = AppNameResolver.getName(this, appNameResId);
                    message = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop: {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;

            case R.id.refresh: {
                // The list position is saved first so the rebuilt list scrolls back to the same
                // row; the spinner then shows until the manager answers.
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // The shuffle submenu items leave handled false, so after the mode change the item is
            // also passed on to the base class.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off: {
                // The repeat submenu items are handled only when a playlist exists; without one
                // nothing changes and the base class receives the item.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // This item only tells the user there is no current track to go to.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            default:
                break;
        }
        if(handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the track position, which onContextItemSelected reads
        // back; an invalid position adds no entries.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio.
            if(showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a context menu item is chosen in the track list.
     *
     * @param menuItem The menu item clicked.
     * @return Whether the item was handled.
     */

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // The item id is the track position placed there when the menu was built, while the group
        // id selects the action.
        int position = menuItem.getItemId();

        if(position != -1) {
            switch (menuItem.getGroupId()) {

                // Cases 1 to 3 all start the same chain with the sound kind as request code: the
                // write-settings grant first, then the storage permission; below API 23
                // canWriteSettings is always true, so the flow goes straight to storage.
                case 1: {
                    if(showRingtoneMenu) {
                        if(canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                }
                break;

                case 2: {
                    if(showNotificationMenu) {
                        if(canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                }
                break;

                case 3: {
                    if(showAlarmMenu) {
                        if(canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                }
                break;

                // Share builds the same listening text as the options menu, falling back to the
                // app name, and shows an error toast when the item or playlist is missing.
                case 4: {
                    if(showShareMenu) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if(item != null) {
                                String message = buildListeningText(item);
                                if(message.length() == 0) {
                                    String appName = AppNameResolver.getName(this, appNameResId);
                                    message = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                }
                break;

                // The item is stored and progress dialog 3 is shown; its onPrepareDialog picks
                // trackInfoItem up and starts the matching info lookup.
                case 6: {
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null) {
                            item.type.isLive();
                            // Retrieve track information
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    handled = true;
                }
                break;

                case 14: {
                    // Groups 14 and 15 both play the track at the item's position, like a tap on
                    // the row.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;

                case 15: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;

                case 16: {
                    // Pausing applies only when this row is the service's current track in this
                    // same playlist; autostart is switched off first so the pause is not followed
                    // by an automatic start.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                }
                break;

                case 17: {
                    // Stop uses the same guard as pause: only the service's current track in this
                    // playlist is stopped.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                }
                break;

                case 18: {
                    // Resets the track to its start: the current track is also seeked to 0, while
                    // any other track only has its cached progress cleared, which needs the cache
                    // service. The rows redraw only when one of these happened.
                    if(audioService != null && playlist != null) {
                        boolean shouldSetState =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if(shouldSetState) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            handled = true;
                        } else {
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                handled = true;
                            }
                        }
                        if(handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                }
                break;

                case 11: {
                    // Downloads only downloadable, non-live tracks; with the cache service bound
                    // it is asked directly, otherwise a DOWNLOAD intent starts it with the same
                    // autoplay flag, true here and false in case 12.
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null && item.isDownloadable() && !item.type.isLive()) {
                            if(cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", item.uri);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                }
                break;

                case 12: {
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null && item.isDownloadable() && !item.type.isLive()) {
                            if(cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", item.uri);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                break;

                case 13: {
                    // Cancelling needs a bound cache service; without one the request is dropped
                    // but still counts as handled.
                    if(playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                }
                break;

                case 19: {
                    // Deletion goes to the bound cache service, or through a DELETE intent that
                    // starts the service when it is not bound.
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null) {
                            if(cacheService != null) {
                                cacheService.deleteFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.cyrevik.souratealbaqarah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                break;

                default:
                    break;
                }
        }

        if(handled) {
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Called when an activity launched with startActivityForResult
     * returns a result.
     *
     * @param requestCode Specifies the request code identifying
     *                    the request that is being processed.
     * @param resultCode Specifies the result code of the request.
     * @param intent Any additional data returned by the launched activity.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code used to open the write-settings screen. The grant is checked again, since
        // the user may have returned without changing it.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                // The stored request resumes only when both pending values survived; the
                // write-settings grant is now confirmed, so the chain continues with the storage
                // permission.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Abort the permission request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Used to handle user response to the permission request.
     *
     * @param requestCode The request code passed in the requestPermissions call.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the requested permissions.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the sound kind requestStoragePermission passed, so 1, 2 and 3 map to
        // ringtone, notification and alarm; a denial or an empty result array sets nothing.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Done using the information
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the shuffle and repeat menu items that match the current modes.
     *
     * @param menu The options menu.
     * @return Whether the menu is shown.
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the menu items to match playlist state
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                // The checked items reflect the modes stored in the preferences, the same source
                // onClick and the indicators use.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null) item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                int repeatModeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {

                    // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                    default:
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(repeatModeId);
                if(item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a dialog is displayed by requesting it with showDialog().
     *
     * @param id The id of the dialog to display.
     * @param dialog The dialog obtained in onCreateDialog().
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Id 2 is the track information dialog and id 3 the progress dialog shown while that
        // information is fetched.
        switch(id) {
            case 2:
                // The dialog is filled only while showingTrackInfo is set and its view was
                // inflated by onCreateDialog.
                if(showingTrackInfo && trackInfoView != null) {
                    // Make the dialog title show track title or indicate its absence
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(text != null) {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View divider;
                    // Make the dialog show track artist if possible
                    TextView textView;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text together, or hides all
                    // three when its value is null or empty; showTrackInfo sets artist, album and
                    // year to empty strings, so after that path those sections are hidden.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(divider != null) divider.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(divider != null) divider.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    // Make the dialog show track album if possible
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(divider != null) divider.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(divider != null) divider.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    // Make the dialog show track year if possible
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(divider != null) divider.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(divider != null) divider.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    // Make the dialog show Shoutcast information if possible
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(divider != null) divider.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(divider != null) divider.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    // Make the dialog show track description if possible
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(divider != null) divider.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore previous scroll position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posted so the scroll runs after the pending layout pass, when
                                // the description's height is known; it restores the offset saved
                                // in onSaveInstanceState or the 0 set by showTrackInfo.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(divider != null) divider.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: {
                // The item chosen in the context menu, or restored after recreation, decides which
                // lookup runs.
                final AudioItem item = trackInfoItem;
                if(item != null) {
                    if(item.type.isLive()) {
                        // A live stream's page is fetched only if its URL differs from the last
                        // one whose HTML proved unusable; the same URL again skips the fetch and
                        // shows the item with empty info.
                        if(differsFromLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            HtmlFetchTask task = new HtmlFetchTask(new AudioTrackLoadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        AudioTrackInfoCallback listener = new AudioTrackInfoCallback(this, item);
                        // Bundled assets are read from their file descriptor. Example: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses
                        // "a.mp3" as is.
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String metadataPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed; the catch clears the pending lookup and shows the
                                // item's own title and description.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(metadataPath)});
                            } catch(IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler != null) {
                                    // The dialog with the item's own title and description is
                                    // posted rather than shown inline, because this code runs
                                    // while dialog 3 itself is being prepared for showing.
                                    handler.post(new AudioTrackDialogRunnable(this, item));
                                }
                            }
                        } else {
                            // Tracks that are neither live nor bundled get their metadata from
                            // their uri in a background loader.
                            RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so a toast is posted instead.
                    if(handler != null) {
                        handler.post(new AudioToastRunnable(this));
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Called when a dialog is about to be displayed for the first time.
     *
     * @param id The dialog id.
     * @return The requested dialog.
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it on each
                // showing and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so the dialog is not reopened
                        // after the next recreation.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setOnCancelListener(cancelListener)
                        .create();
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the lookup and drops the pending item;
                        // removeDialog discards the cached dialog so the next request for id 3
                        // goes through onCreateDialog again.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color; the controls' background is kept but the text colors are still
        // applied.
        if(swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets the content view that will get visual elements added during onCreate.
     */

    @Override
    protected void setContentView() {
        // Called from the base activity to install the layout that holds the playback controls
        // stub and the track list.
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the activity title reported to analytics.
     *
     * @return The activity title.
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30917_activity_title);
    }

    /**
     * Returns the activity type reported to analytics.
     *
     * @return The activity type.
     */

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the class names of the parent activities.
     *
     * @return The parent activity class names.
     */

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether the parent activity can be reached.
     *
     * @return Whether the parent activity can be reached.
     */

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Returns true if the activity is a detail activity.
     *
     * @return Whether the activity is a detail activity.
     */

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if the activity has a toolbar.
     *
     * @return Whether the activity needs to inflate the toolbar view.
     */

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the index of the uppermost visible playlist item and the playlist state.
     */

    private void savePosition() {
        if(layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
            // for example on an empty list. That case is stored as 0.
            int savedListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(savedListIndex == RecyclerView.NO_POSITION) savedListIndex = 0;
            // These preferences are private to this activity class; updateRecyclerAdapter reads
            // listIndex back from the same file.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", savedListIndex);
                    if(playlist != null) {
                        // Save information about playlist state
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to read the saved JSON file no older than maxAge;
     * PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and falls back to expandPlaylist
     * on PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.action.LOAD", null, this, Audio30917_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30917_playlist.json");
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static holder rather than the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.action.SAVE", null, this, Audio30917_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30917_playlist.json");
        Audio30917_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns whether the given URL differs from the last one
     * whose HTML proved unusable.
     *
     * @param html The URL of the metadata page for the stream.
     * @return Whether the HTML needs to be fetched.
     */

    private boolean differsFromLastBadHtml(String html) {
        // A null URL returns false, so a live item without a uri goes straight to the dialog with
        // empty info. Example: lastBadHtml "u1" with item uri "u1" gives false, "u2" gives true.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The last URL whose HTML proved unusable.
     */

    volatile String lastBadHtml;

    /**
     * Registered without a handler, so broadcasts arrive on the main thread; every broadcast is
     * dropped unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Do nothing if the service player is different from the one active
            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED".equals(action)) {
                // Update button state
                final String stateName = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.STATE");
                intent.getIntExtra("com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be one of the PlaybackState names; any other
                // value throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing is shown like playing: pause button visible, blinking stopped, bar
                    // and time reset to the start.
                    case Preparing:
                        if(audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stopped player resets the bar and blanks the title, unless the title
                    // already shows the no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A paused player shows the play button and blinks the current time until
                    // another state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so each row's state matches the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra carries the position in the same units the seek bar uses as progress.
                if(seekBar != null) {
                    int progress = intent.getIntExtra("com.cyrevik.souratealbaqarah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }

            } else if("com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string; a real title arriving while
                // the player is stopped is blanked if a real title is already shown.
                if(title != null && title.length() != 0) {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);

            } else if(!"com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyrevik.souratealbaqarah.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title; a broadcast without a
                // message leaves the title unchanged.
                String message = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // Listens for the result of setting the item as sound

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    // Listens for the playlist manager loading, saving and expanding the playlist

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService stays true only when the service is bound and holds either no playlist
            // or one isSamePlaylist matches with the current local list; a service playing another
            // list is left alone. The check runs before the local list is replaced.
            boolean updateService = true;
            String action = intent.getAction();
            if("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read before adopting the loaded list, so the user's current
                // shuffle and repeat choice overrides whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static holder, not through the
                // intent.
                Playlist loadedPlaylist = Audio30917_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateModeIndicators();
                    // The adopted list is written back at once; the PLAYLIST_SAVED broadcast that
                    // follows matches no branch and changes nothing.
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list restarts the blinking time after the list is
                    // swapped in.
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is rebuilt from the resource arrays by
                // the manager.
                expandPlaylist();
            } else if("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio30917_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateModeIndicators();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no expanded list arrived from the holder.
                hideRefreshSpinner();
            } else if(!"com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner; other error statuses are
                // ignored, and valueOf requires a known status name.
                String statusName = intent.getStringExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            // Initialize the seek bar
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the bar and label show
                    // the start.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // The periodic updater starts only while the service is playing; it then
                        // reschedules itself every second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Let the SeekBar listen to user changes
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is the one playing; the
                        // time label follows the thumb in either case.
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                };
                seekBar.setOnSeekBarChangeListener(listener);
                // audioService is known to be non-null in this branch, so the buttons reflect its
                // real playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        // Reuses the cached bar when present and looks it up otherwise; the label is reset even
        // when no bar exists.
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Starts blinking the current time
    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Stops blinking and shows the current time, as the timer may stop in its hidden phase
    private void stopBlinking() {
        // Acts only once setCurrentTimeText has found the time view.
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Each firing toggles the time view once, visible when blinkVisible is true and invisible
     * otherwise, then flips the flag, so two firings make one blink; nothing happens before the
     * view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself one second later while the service reports playing; once playback stops or
     * the bar is gone, the chain ends. A -1 position is passed to the bar, which clamps it to 0,
     * and the label reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference; the seek bar is refreshed as
            // soon as the service is known.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if(isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // A non-empty service list that isSamePlaylist matches replaces the local instance, so
            // both share one object and its current index; a service with no list or an empty one
            // receives the local list; a different non-empty list is left untouched.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's version of the playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // A pending refresh plays the first track once the service is available.
                if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        // Gets invoked when the connection with the service is lost unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService is kept, but clearing serviceBound lets the next playTrack bind again.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Right after binding, the cache service is pointed at this activity's cache data
            // file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectAudio("Audio30917_cache.dat");
        }

        // Gets invoked when the connection with the service is lost unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }

    };

    /**
     * Walks the playlist off the main thread, reconciling the cache service's per-track records
     * with the files on storage and with the player, and returns whether any record changed so
     * onPostExecute redraws the rows only then. activity must be assigned before execute, since it
     * is dereferenced without a check.
     */
    final class CacheStateTask extends AsyncTask<Object, Void, Object> {

        Audio30917 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean update;

            if(activity.playlist != null && activity.cacheService != null) {
                // keepCached is false when storage is unavailable, which clears every saved flag
                // below; autoDownload lets queued downloads start only while connected.
                boolean keepCached = ConnectivityChecker.isStorageAvailable();
                boolean autoDownload = ConnectivityChecker.isConnected();
                if(activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder from AudioItem.empty()
                    // stands in as the current item for the comparisons below.
                    AudioItem currentItem = (isSamePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());

                    int size = activity.playlist.size();
                    update = false;
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if(activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked saved loses that mark when storage is
                                // unavailable or its file is gone. Example: saved true, storage
                                // available, file deleted, so setSaved false and update true.
                                if(cacheItem.saved && !(keepCached && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    update = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks start downloading when connected, but never live
                                // or non-downloadable ones.
                                if(autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() &&
                                            !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as
                            // is.
                            if(isSamePlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        update = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved flags are reconciled; playback states are
                    // left alone.
                    int size = activity.playlist.size();
                    update = false;
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).saved
                                    && !(keepCached && activity.hasCachedFile(uri))) {
                                activity.cacheService.setSaved(uri, false);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                update = false;
            }
            return new Boolean(update);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // Runs on the main thread; a task cancelled after finishing its work leaves the rows
            // untouched.
            if(!isCancelled() && cacheUpdated) {
                // Apply changes to adapter
                RecyclerView recyclerView = activity.recyclerView;
                if(recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    private boolean hasCachedFile(String uri) {
        // True only when the cache service is bound, the uri is non-empty and the path the service
        // maps it to exists; "" or null gives false.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private void setTrackTitle(String title) {
        // The text is stored even when no view is found, so onSaveInstanceState keeps it across
        // recreation.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // The label is looked up once and cached; stopBlinking and the blink runnable rely on this
        // field being set.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service plays this list. Example:
        // isPlaying true with another playlist in the service shows the play button.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // -1 derives the active color from the toolbar theme's text color; a missing theme
        // attribute keeps the previous active color.
        if(textColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = textColor;
        }
        // Inactive defaults to the active color and becomes the theme's secondary variant when a
        // toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        // Play and pause always use the active color, whatever the modes are.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply to the status texts and the other buttons
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators keep the color of the mode they show.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(getRepeatMode() != Playlist.RepeatMode.OFF ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Displays the refresh spinner while a refreshed playlist is being requested.
     */

    private void showRefreshSpinner() {
        // Replaces the refresh icon with an indeterminate progress view while the manager works.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // Do it as soon as the menu becomes available
            progressPending = true;
        }
    }

    /**
     * Hides the refresh spinner.
     */

    private void hideRefreshSpinner() {
        // A null action view restores the normal refresh icon; clearing progressPending also
        // cancels a spinner still waiting for the menu.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void expandPlaylist() {
        // Sends the manager an empty list shell with the same id, owner and modes as onCreate's,
        // plus the resource ids it fills the tracks from; the answer arrives as PLAYLIST_EXPANDED
        // or an ERROR status.
        Intent intent = new Intent("com.cyrevik.souratealbaqarah.Audio30917.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio30917_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio30917/playlist_280817_62321_30917";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Unlike in onCreate, addTracks is not called here. The track resource ids travel in the
        // extras instead.
        Audio30917_PlaylistManager.setCurrentPlaylist(expander.build());
        // Tell the manager to use the specified resources to build the playlist
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio30917_track_files);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio30917_track_titles);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio30917_track_descriptions);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio30917_track_types);
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME",
                "Audio30917_playlist.json");
        // The manager saves the expanded list to the same file startPlaylistLoad reads, so the
        // next start can reuse it within a day.
        intent.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshSpinner();
    }

    /**
     * Sets or updates the adapter that provides track data to the track list
     * and restores the saved list position.
     */

    private void updateRecyclerAdapter() {
        if(recyclerView != null) {
            // The first call creates the adapter with this activity as click, action and menu
            // listener; later calls only swap in the new list, keeping the adapter instance.
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio30917));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Get the saved index of the uppermost visible item
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if(sharedPreferences != null) {
                // Scrolls back to the row savePosition stored, or to the top when none was saved.
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts the first track only when the service is stopped, or paused
            // on another list; the flag is cleared either way once a service exists.
            if(refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Keeps the service playlist in step with a newly loaded playlist.
     *
     * @param newPlaylist The loaded playlist.
     */

    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepareComparison();
                // Callers assign the field before calling, so playlist and newPlaylist are the
                // same object here. The index carry-over runs only when the service holds a
                // different instance that isSamePlaylist reports as the same playlist.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index is 4 but its item there no longer equals
                    // the service's current item; indexOf then finds the current item, say at 6,
                    // falling back to a uri match, and the new list moves to 6. No current item
                    // gives -1, which leaves the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied into the list so savePosition records it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no list or one that belongs to the same playlist; a
            // different playlist returned early and is kept.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Because getString falls back to OFF's name, the mode is non-null whenever the
        // preferences object exists; the playlist and service are consulted only if
        // getSharedPreferences returns null. valueOf throws on a stored name that is not a
        // RepeatMode.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyrevik.souratealbaqarah.AudioActivity", MODE_PRIVATE);
        if(sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default stored name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyrevik.souratealbaqarah.AudioActivity", MODE_PRIVATE);
        if(sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the shuffle state of the playlist and saves it
     * to the preferences file.
     *
     * @param shuffleMode The new shuffle mode for the playlist.
     * @param message Optional summary of action to show to the user.
     */

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            // Turning shuffle on reshuffles the local list at once; turning it off only records
            // the mode.
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports a difference.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator updates before the preference is written, so the UI changes even if the
        // write fails.
        updateShuffleIndicator(shuffleMode);

        // Save to preferences
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyrevik.souratealbaqarah.AudioActivity", MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator view.
     *
     * @param repeatMode The repeat mode being represented.
     */

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView;

        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicatorView != null) {
            // ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
            // and differ only in color, inactive versus active.
            switch(repeatMode) {
                default:
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode and saves it
     * to the preferences file.
     *
     * @param repeatMode The new repeat mode for the player.
     * @param message Optional summary of action to show to the user.
     */

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local list, the indicator and the preferences in that
        // order, so the next getRepeatMode returns it.
        if(audioService != null) audioService.setRepeatMode(repeatMode);
        if(playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // Save to preferences
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyrevik.souratealbaqarah.AudioActivity", MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the shuffle indicator view.
     *
     * @param shuffleMode The shuffle mode being represented.
     */

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            // SHUFFLE only recolors the button and keeps its current drawable; SEQUENTIAL sets the
            // shuffle icon in the inactive color.
            switch(shuffleMode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a message in a reused toast.
     *
     * @param message The message to display.
     */

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // An empty or null message shows nothing.
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to allow this app to modify system settings.
     *
     * @param requestCode Used to distinguish the sound type.
     * @param position The position of the track to set as sound.
     */

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Save the permission request information
        pendingRequestCode = requestCode;
        // Stored so onActivityResult can resume the request after the settings screen.
        pendingTrackIndex = position;

        // Show reason for requesting permission
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Discard the permission request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this package permission to
                        // modify settings; its return is handled in onActivityResult under request
                        // code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyrevik.souratealbaqarah"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog without a button discards the request like the negative button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Both buttons share one listener, which tells them apart by the which argument.
        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /**
     * Requests the storage permission if needed, then sets the item as a sound.
     *
     * @param requestCode Used to distinguish the sound type.
     * @param position The position of the track to set as sound.
     */

    private void requestStoragePermission(int requestCode, int position) {
        // Save the permission request information
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // With the permission already granted, the sound is set at once and the pending values
        // cleared; otherwise the request waits for onRequestPermissionsResult.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog comes first and the
            // permission is requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show reason for requesting permission
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Discard the permission request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission and wait for the user response
                                ActivityCompat.requestPermissions(Audio30917.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                // Request the permission and wait for the user to decide
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Perform the sound setting
            switch(requestCode) {
                // Maps the sound kind to the RingtoneManager type; an unknown kind sets nothing.
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the playlist item at the given position as ringtone, notification or alarm sound.
     *
     * @param position The position of the item in the playlist.
     * @param type The RingtoneManager sound type.
     */

    private void setItemAsSound(int position, int type) {
        // Setting a sound requires mounted external storage; otherwise a toast names the sound
        // type that could not be set.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item;
                // An out-of-range position yields no item and an error toast.
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if(item != null) {
                    // Live streams cannot become sounds, and a ringtone cannot be set on a device
                    // without a phone radio; anything else goes to SetRingtoneService with the
                    // item, the playlist folder and the type.
                    if(item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String name;
        // Every call in this class passes one of the three RingtoneManager constants, so the
        // exception is not reached from here.
        switch(type) {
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

    private boolean canWriteSettings() {
        // Modifying system settings needs a runtime grant only from API 23; earlier versions grant
        // it at install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Displays a confirm dialog with configurable button actions.
     *
     * @param message The message to display to the user.
     * @param buttonListener The button click listener.
     * @param cancelListener The cancel listener.
     */

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Shows a two-button dialog; the positive and negative buttons share buttonListener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Plays the track selected by the user.
     *
     * @param trackIndex The track selected by the user.
     */

    private void playTrack(int trackIndex) {
        if(playlist != null) {
            // The local index moves first; the adapter then supplies the item at the same index,
            // and a missing item or service sends nothing.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null) {
            // The service receives this list before the play intent, so TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // Start playing the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            // Without a live binding, the play intent is also used to bind again; with one, the
            // bar is refreshed immediately.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns true if the current playlist is the same playlist that the
     * audioService is playing.
     * @return Whether current playlist is the same.
     */

    private boolean isPlayingCurrentPlaylist() {
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        // True only when the service is bound, the local list exists and isSamePlaylist matches it
        // with the service's list; a service without a list gives false.
        return audioService != null && playlist != null && playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Shows the given track information in the Track Information dialog.
     *
     * @param item The AudioItem to be shown.
     * @param trackInfo The information to be shown.
     */

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The lookup is marked finished immediately; the dialog work is posted to the handler so
        // it runs on the main thread after the current call returns.
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the progress dialog before the info dialog appears.
                    removeDialog(3);
                    // An identity check against TrackInfo2.empty() separates real information from
                    // none.
                    if(trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Save track information in case the user rotates the device
                        if(trackInfo.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line, then the song title; without one it is the item title alone.
                            trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Nonzero online yields the online line; then listener counts, peak,
                        // maximum and bitrate follow, one per line, with no separator after the
                        // bitrate.
                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Set initial scroll position of the track information
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the view
                    // for id 2.
                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /** The track-info helpers' first step: the lookup is over. */
    static void clearTrackInfoTask(final Audio30917 owner) {
        owner.trackInfoTask = null;
    }

    /** The track-info helpers' second step: a fresh info dialog starts at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The track-info helpers' third step: no item is waiting for its info any more. */
    void clearPendingTrackInfoItem() {
        trackInfoItem = null;
    }

    private String buildListeningText(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)", then a
        // space and the uri if the item shows it. Without a title the uri alone is used; a null
        // item gives an empty string.
        String text = "";

        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                text = title;
                // Append track fields
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if(hasArtist || hasAlbum || hasYear) {
                    text += " (";
                }
                if(hasArtist) {
                    text += artist;
                    if(hasAlbum) {
                        text += ", " + album;
                    }
                    if(hasYear) {
                        text += ", " + year;
                    }
                } else if(hasAlbum) {
                    text += album;
                    if(hasYear) {
                        text += ", " + year;
                    }
                } else if(hasYear) {
                    text += year;
                }
                if(hasArtist || hasAlbum || hasYear) {
                    text += ")";
                }
                if(item.showsUri()) {
                    if(text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty text stays empty, so the caller falls back to the app name.
        if(text.length() > 0) {
            // Non-empty text is wrapped in the listening-to string.
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

}
