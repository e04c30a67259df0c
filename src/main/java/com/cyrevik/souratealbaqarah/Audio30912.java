/*
 * Runs an audio list screen: a RecyclerView of the playlist's tracks sits above a bar of player
 * controls, and the bound AudioService does the playback. The playlist is either built from
 * resource arrays at once or requested from Audio30912_PlaylistManager, whose broadcasts later
 * replace it, align it with the service's list and save it. onStart binds the player and registers
 * three receivers; onStop saves, unbinds and unregisters them. Shuffle and repeat modes live in
 * one preferences file and are pushed to both lists. Context menu choices lead to sharing, info
 * dialogs, cache downloads and setting a track as a system sound.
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

public class Audio30912 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackActionListener, AudioListAdapter.OnTrackMenuListener
{
    /**
     * Name of the preferences file that holds the shuffle and repeat modes under the two keys
     * below. It is separate from the activity's own getPreferences store, which
     * savePlaybackPosition uses for the list position and player state.
     */
    private static final String PREFS_NAME = "com.cyrevik.souratealbaqarah.AudioActivity";

    /**
     * Codes for the three sound targets. They are stored as pendingRequestCode and also passed as
     * the request code to requestPermissions, so onRequestPermissionsResult can tell which sound
     * type was asked for.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs opened with showDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog runs again every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context menu group ids. onContextItemSelected picks the action by group id, while each menu
     * item's own id carries the track index, so one group serves every row.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_TRACK = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_CONTINUE_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Activity result code for the system write-settings screen. It is kept apart from the storage
     * request codes so onActivityResult and onRequestPermissionsResult never confuse the two
     * permission steps.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Shared preferences keys.
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean sFirstRunFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color last reported by onToolbarSwatchReady, which also paints it onto the
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Text last put in the track title view. It survives rotation through the saved state, and it
     * is compared with the no_track string before the title is blanked on stop.
     */
    private String statusText;
    /**
     * Player service reached through playbackConnection. It is null until the connection arrives
     * and again after onDestroy, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background task that aligns the cache entries with the current playback; onStop cancels it
     * and drops the reference.
     */
    private CacheStateSyncTask cacheStateTask;

    /**
     * Root view of the track info dialog's content. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is saved across rotation and reapplied after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, one per section. A null or empty value hides that section.
     * They are saved with the instance state so a reopened dialog shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being looked up. It is non-null from the menu choice until a result
     * arrives or the lookup is cancelled, and it is parcelled into the saved state so a restart
     * can resume the lookup.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Link whose page lookup failed before; a live track with the same link skips the fetch.
     * Declared volatile so that a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays hold entries that need the playlist manager to expand them. It
     * enables the refresh action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played as soon as both the playlist and the service are
     * available. It is cleared after one use.
     */
    private boolean scrollPending;
    private boolean activityRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item that hosts the refresh spinner. It is null before the menu is created and whenever
     * no refresh action is shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * later. It also survives rotation through the saved state.
     */
    private boolean progressAnimating;
    /**
     * Whether the menu keeps its refresh item at all. It is set only for expandable playlists.
     */
    private boolean refreshActionNeeded;

    /**
     * True while the info dialog is open. Its OK button and a cancel clear it, and it is saved
     * across rotation.
     */
    boolean showingTrackInfo = false;

    /**
     * Playlist shown by the list. After the service connects, or after a manager broadcast, it may
     * be replaced by the service's own object, so both sides then move one cursor.
     */
    private Playlist playlist;
    private AudioCacheStore cacheTask;
    /**
     * The seek bar and text views are looked up lazily and dropped in onStop, so the next use
     * finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource id of the app name used in share texts; -1 means it has not been resolved
     * yet.
     */
    int appNameResId = -1;

    /**
     * Sound request waiting for a permission answer, and the track it applies to. -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starting colors for the control icons. They are kept until applyToolbarColor finds a toolbar
     * theme or is given a color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound tracks an established connection, and serviceBindRequested a bindService call
     * not yet undone. onStart binds only when both are false, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context menu entries and the share action. The four menu switches are
     * checked both when the row menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Next visibility the blink tick applies to the current time text: true shows it, false hides
     * it.
     */
    private boolean blinkOn = false;

    /**
     * Created together with the activity, so runnables posted to it run on the main thread. Track
     * info results are delivered through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Binding starts in onStart and is undone in onStop, so this runs once per start. If the
        // service already holds a playlist with the same tracks, that object is adopted so both
        // sides share one cursor and one state. An empty or missing service playlist is replaced
        // by this one. In both cases autoStart is turned off and startPosition reset, so binding
        // alone never starts playback.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The binder carries a reference to the running service. Reading it here gives direct
            // access to the service's methods for the rest of this connection.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Now that the service is known, the seek bar can show its position and duration if
            // the service is playing this playlist.
            updateSeekBar();

            // A service already paused on this list gets the blinking time at once. The receiver
            // only sees Paused broadcasts sent after it was registered.
            if ( isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
                if ( blinkTimer != null )
                    blinkTimer.start();

            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.isSamePlaylist(servicePlaylist) )
                    {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart( false );
                }

                // The flag is cleared after the call, so the first track is not started again on a
                // later connection.
                if ( scrollPending )
                {
                    playTrackAt( 0 );
                    scrollPending = false;
                }
            }

            // The persisted modes win over whatever the service was using, and the icons are drawn
            // from them.
            Playlist.ShuffleMode mode = loadShuffleMode();
            updateShuffleIcon( mode );

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon( repeatMode );
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // Same binder pattern as the player service: the binder holds the service reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Selects this screen's cache store by its file name as soon as the service is
            // reachable.
            audioCacheService.selectAudio( "Audio30912_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The sync task reference is dropped together with the connection.
            cacheTask = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the text's visibility. Starting with blinkOn false, the first tick
            // hides the time, the second shows it, and so on. Without a view the tick does nothing
            // and blinkOn keeps its value.
            if ( timeCurrentView != null )
            {
                if ( blinkOn )
                    timeCurrentView.setVisibility( View.VISIBLE );
                else
                    timeCurrentView.setVisibility( View.INVISIBLE );
                blinkOn = !blinkOn;
            }
        }
    } );

    /**
     * Refreshes the seek bar and current time once a second. It reposts itself only while the
     * service reports playing, so a pause or stop ends the loop, and so does a null seek bar after
     * onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the time text then reads 0:00.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
            }
        }
    };


    /**
     * True when the service holds this screen's playlist, compared with isSamePlaylist. It says
     * nothing about whether audio is actually playing, only that the service's state belongs to
     * this list.
     */
    private boolean isPlaylistPlaying()
    {
        boolean isPlaying = false;
        if ( audioService != null )
            if ( playlist != null )
                if ( playlist.isSamePlaylist( audioService.getPlaylist() ) )
                    isPlaying = true;

        return isPlaying;
    }

    /**
     * Ties the seek bar to the service's track. It is enabled only when the service holds this
     * playlist, and its max becomes the track duration so progress and position share units. The
     * title is fetched only when no title view is cached, as after onStop or playTrackAt. A new
     * listener is installed on each call, and a progress update is scheduled while playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService != null && isPlaylistPlaying() )
            {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    if ( trackTitleView == null )
                        setTrackTitleText( audioService.getNowPlayingText() );

                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }

                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    else
                        setTotalTimeText( "0:00" );

                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                                                    {
                                                        @Override
                                                        public void onStopTrackingTouch( SeekBar s )
                                                        {
                                                        }

                                                        @Override
                                                        public void onStartTrackingTouch( SeekBar s )
                                                        {
                                                        }

                                                        @Override
                                                        public void onProgressChanged( SeekBar s, int progress, boolean fromUser )
                                                        {
                                                            // Only drags by the user seek. setProgress calls
                                                            // from the updater also reach this listener, but
                                                            // with fromUser false, so they are ignored. When the
                                                            // service is on another playlist the time text still
                                                            // follows the thumb, but no seek happens.
                                                            if ( fromUser )
                                                            {
                                                                if ( audioService != null )
                                                                {
                                                                    if ( isPlaylistPlaying() )
                                                                        audioService.seekTo( progress );
                                                                    setCurrentTimeText( TimeFormatter.format( progress ) );
                                                                }
                                                            }
                                                        }
                                                    }
                );

                // Play or pause is shown according to the service's actual playing state.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                // Disabled while the service plays another list or isn't connected, so a drag
                // can't seek a track this screen doesn't own.
                seekBar.setEnabled( false );
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences file; OFF is the default when nothing is
     * stored. valueOf throws IllegalArgumentException for a stored name that isn't a RepeatMode
     * constant. The fallback to the playlist, then the service, then OFF applies only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( settings != null )
            repeatMode = Playlist.RepeatMode.valueOf( settings.getString( REPEAT_MODE, Playlist.RepeatMode.OFF.name() ) );
        if ( repeatMode == null )
        {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Works like loadRepeatMode, but for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE);
        if ( settings != null )
            shuffleMode = Playlist.ShuffleMode.valueOf( settings.getString( PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        if ( shuffleMode == null )
        {
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file. The intent carries
     * only the file name; the playlist itself is handed over through setCurrentPlaylist just
     * before the service is started.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.action.SAVE",
                null,
                Audio30912.this,
                Audio30912_PlaylistManager.class );
        intent.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30912_playlist.json" );
        Audio30912_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Stores the list's scroll row, and the playlist's player state and current index, in the
     * activity's own preferences. refreshTrackList reads listIndex back to restore the scroll.
     */
    private void savePlaybackPosition()
    {
        if ( layoutManager != null )
        {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list; 0 is stored then.
            if (currentIndex == RecyclerView.NO_POSITION)
                currentIndex = 0;

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", currentIndex );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState",
                                playlist.playerState.name() );
                        editor.putInt( "currentTrack",
                                playlist.getCurrentIndex() );
                    }

                    // commit writes synchronously, so the values are on disk before the caller
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Before the menu exists the
     * request is only remembered in progressAnimating, which onCreateOptionsMenu checks; once the
     * spinner is shown the flag is cleared.
     */
    private void showRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
            progressAnimating = false;
        }
        else
            progressAnimating = true;
    }

    /**
     * Restores the plain refresh icon and forgets any remembered request.
     */
    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, (View) null );
        progressAnimating = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A new playlist
     * carrying this screen's id, the persisted modes and the owner class is handed over first. The
     * intent then names the four track arrays and the JSON file and asks for a save when done. The
     * answer comes back as PLAYLIST_EXPANDED, or as an ERROR broadcast; both hide the spinner
     * started here.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio30912_PlaylistManager.class );

        Playlist.PlaylistExpander p = new Playlist.PlaylistExpander( this );
        p.id = "Audio30912/playlist_280817_62321_30912";
        p.source = Playlist.PlaylistSource.AUTOMATIC;
        p.shuffleMode = loadShuffleMode();
        p.repeatMode = loadRepeatMode();
        p.ownerClassName = getClass().getName();
        Audio30912_PlaylistManager.setCurrentPlaylist( p.build() );

        i.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30912_track_files );
        i.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30912_track_titles );
        i.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30912_track_descriptions );
        i.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30912_track_types );
        i.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30912_playlist.json" );
        i.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( i );

        showRefreshAction();
    }

    /**
     * Below Android 6.0 apps may write system settings without asking, so true is returned; from
     * 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean status = true;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            status = Settings.System.canWrite(this);
        }

        return status;
    }

    /**
     * Remembers the sound request, then explains why the write-settings permission is needed. OK
     * opens the system screen, whose result returns through onActivityResult. Cancel, any other
     * button or a dismiss clears the pending request, so a later result does nothing.
     */
    private void requestWriteSettingsPermission( int requestCode, int itemIndex )
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int button )
                    {
                        switch ( button )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Returns to onActivityResult() with REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // The package: URI opens the write-settings page for this app
                                // directly.
                                intent.setData( Uri.parse( "package:com.cyrevik.souratealbaqarah" ) );
                                startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                            }
                            break;

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                } );
    }


    /**
     * Shows a rationale whose OK and Cancel buttons share one listener, which tells them apart by
     * the button argument. Back or outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog( String rationale,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( rationale )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    // View.OnClickListener methods

    @Override
    public void onClick( View v )
    {
        // Dispatches the control bar buttons by view id; a null view is ignored.
        if (v != null)
        {
            int id = v.getId();

            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    // Play hands the local playlist to the service and asks it to start at the
                    // list's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    Intent i = new Intent( audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass() );
                    i.putExtra( "com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    i.putExtra( "com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0 );
                    startService( i );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                // Pause and stop act on whatever the service is playing, even another playlist.
                if ( audioService != null )
                    startService( new Intent( audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() ) );
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() ) );
            }
            else if ( id == R.id.prev )
            {
                // With the service on this list, the service handles previous. Otherwise only the
                // local cursor moves and the rows are redrawn; nothing starts playing.
                if ( isPlaylistPlaying() )
                    startService( new Intent( audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.next )
            {
                // Same as previous, except that locally the cursor advances with MANUAL as the
                // reason.
                if ( isPlaylistPlaying() )
                    startService( new Intent( audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                else
                {
                    if ( playlist != null )
                    {
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. The toast names the new state.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
            else if ( id == R.id.indicator_repeat )
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each press also shows a
                // toast naming the new mode, for example ONE_TRACK shows repeating_current_song.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * Handles the per-track context menu. The item id is the track index and the group id is the
     * action; an id of -1 and unknown groups go to the superclass. Every known group returns true,
     * even when its conditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected( MenuItem menuItem )
    {
        boolean status;
        int index = menuItem.getItemId();
        if ( index != -1 )
        {
            switch ( menuItem.getGroupId() )
            {
                case MENU_GROUP_SET_RINGTONE:
                    if ( ringtoneMenuEnabled )
                    {
                        // Setting a sound takes two permissions in turn: write-settings first,
                        // then external storage in ensureStorageThenSet, which finally calls
                        // setItemAsSound.
                        if ( canWriteSettings() )
                            ensureStorageThenSet( REQUEST_RINGTONE, index );
                        else
                            requestWriteSettingsPermission( REQUEST_RINGTONE, index );
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if ( notificationMenuEnabled )
                    {
                        if ( canWriteSettings() )
                            ensureStorageThenSet( REQUEST_NOTIFICATION_SOUND, index );
                        else
                            requestWriteSettingsPermission( REQUEST_NOTIFICATION_SOUND, index );
                    }
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    if ( alarmMenuEnabled )
                    {
                        if ( canWriteSettings() )
                            ensureStorageThenSet( REQUEST_ALARM_SOUND, index );
                        else
                            requestWriteSettingsPermission( REQUEST_ALARM_SOUND, index );
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if ( shareMenuEnabled )
                    {
                        Intent sendTextIntent = null;
                        if ( playlist != null )
                        {
                            AudioItem item = playlist.getItem( index );
                            if ( item != null )
                            {
                                String description = describeTrack(item);
                                if ( description.length() == 0 )
                                    description = getString( R.string.listening_to,
                                            AppNameResolver.getName( this, appNameResId ) );

                                sendTextIntent = new Intent(Intent.ACTION_SEND);
                                sendTextIntent.setType("text/plain");
                                sendTextIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                        else
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        if ( sendTextIntent != null )
                            startActivity( sendTextIntent );
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                {
                    if ( playlist != null )
                    {
                        AudioItem item = playlist.getItem( index );
                        if (item != null)
                        {
                            item.type.isLive();
                            // The progress dialog's onPrepareDialog reads pendingInfoItem to start
                            // the lookup, so it must be set before showDialog.
                            pendingInfoItem = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                }
                break;

                // This applies only to remote tracks that aren't live. If the cache service is
                // bound it is called directly; otherwise it is started with a DOWNLOAD intent.
                // Download passes true as the last argument and AUTOPLAY true, while download-only
                // passes false for both.
                case MENU_GROUP_DOWNLOAD_TRACK:
                {
                    if ( playlist != null )
                    {
                        AudioItem item = playlist.getItem( index );
                        if ( item != null && item.isDownloadable() && !item.type.isLive() )
                        {
                            if ( audioCacheService != null )
                                audioCacheService.download( item.uri, false, true );
                            else
                            {
                                // Starts the AudioCacheService if it isn't bound.
                                Intent i = new Intent( "com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
                                i.putExtra( "com.cyrevik.souratealbaqarah.extra.FROM_URI", item.uri );
                                i.putExtra( "com.cyrevik.souratealbaqarah.extra.AUTOPLAY", true );
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case MENU_GROUP_DOWNLOAD_ONLY:
                {
                    if ( playlist != null )
                    {
                        AudioItem item = playlist.getItem( index );
                        if ( item != null && item.isDownloadable() && !item.type.isLive() )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download( item.uri, false, false );
                                // This break leaves the switch, so the intent below is built only
                                // when the cache service isn't bound; status is still set to true.
                                break;
                            }
                            // Starts the AudioCacheService if it isn't bound.
                            Intent i = new Intent( "com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            i.putExtra( "com.cyrevik.souratealbaqarah.extra.FROM_URI", item.uri );
                            i.putExtra( "com.cyrevik.souratealbaqarah.extra.AUTOPLAY", false );
                            startService(i);
                        }
                    }
                }
                break;

                case MENU_GROUP_CANCEL_TRACK:
                {
                    // Cancelling needs the bound cache service; without it this choice has no
                    // effect.
                    if ( playlist != null && audioCacheService != null )
                    {
                        AudioItem item = playlist.getItem( index );
                        if ( item != null )
                            audioCacheService.cancelDownload( item.uri );
                    }
                }
                break;

                case MENU_GROUP_PLAY_TRACK:
                {
                    playTrackAt( index );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case MENU_GROUP_CONTINUE_TRACK:
                {
                    // Continue takes the same path as play: playTrackAt with the chosen index.
                    playTrackAt( index );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case MENU_GROUP_PAUSE_TRACK:
                {
                    // Pause and stop apply only when the service holds this playlist and the
                    // chosen row is its current track; otherwise the choice is ignored. Autostart
                    // is turned off before the intent is sent.
                    if ( audioService != null && playlist != null
                            && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart( false );

                        startService( new Intent( audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass() ) );
                    }
                }
                break;

                case MENU_GROUP_STOP_TRACK:
                {
                    if ( audioService != null && playlist != null
                            && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart( false );

                        startService( new Intent( audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass() ) );
                    }
                }
                break;

                case MENU_GROUP_RESET_PROGRESS:
                {
                    // For the current track of a playing list, the service seeks back to 0 and the
                    // cached progress is reset too. For any other track only the cached progress
                    // is reset, which needs the cache service. The rows are redrawn only if
                    // something was reset.
                    if ( audioService != null && playlist != null )
                    {
                        boolean setProgress;
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart( false );
                            audioService.seekTo( 0 );

                            if ( audioCacheService != null )
                                audioCacheService.setProgress( playlist.getUri( index ), 0 );
                            setProgress = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress( playlist.getUri( index ), 0 );
                            setProgress = true;
                        }
                        else
                            setProgress = false;

                        if ( setProgress )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case MENU_GROUP_DELETE_FILE:
                {
                    if ( playlist != null )
                    {
                        AudioItem item = playlist.getItem( index );
                        if ( item != null )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.deleteFile( item.uri );
                                // As with download-only, this break skips the DELETE intent when
                                // the bound service has already handled the request.
                                break;
                            }
                            Intent i = new Intent( "com.cyrevik.souratealbaqarah.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            i.putExtra( "com.cyrevik.souratealbaqarah.extra.FROM_URI", item.uri );
                            startService(i);
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected( menuItem );
            }
            status = true;
        }
        else
            status = super.onContextItemSelected( menuItem );

        return status;
    }


    /**
     * Builds the controls, restores the dialog and refresh state, and gets the playlist in one of
     * three ways. It may wait for a manager load already under way, ask the manager to load the
     * saved file, or build the list straight from the resource arrays.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio30912_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        // The controls layout is inflated into the stub; if inflation yields nothing, the stub is
        // hidden.
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // NO_ID leaves the inflated root with the id given in its own layout.
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if ( inflated == null )
                stub.setVisibility( View.GONE );
        }

        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );

        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null )
            prevButton.setOnClickListener( this );
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null )
            nextButton.setOnClickListener( this );
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // setHasFixedSize declares that adapter changes never change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // The app name id is resolved once and reused for every share text.
        if ( appNameResId == -1 )
            appNameResId = AppNameResolver.getNameResId(this);

        boolean restoringTrackInfo;

        // Restores the dialog and refresh state. restoringTrackInfo is true when a lookup was
        // pending or the info dialog was open.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            // The keys read below must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            // The restored title is shown at once, before the service reconnects.
            if ( statusText != null )
                setTrackTitleText( statusText );

            progressAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshActionNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
            restoringTrackInfo = false;

        scrollPending = false;

        // While the manager is still loading or expanding, no new request is sent. The answer to
        // the running one arrives through PlaylistManagerReceiver once onStart has registered it.
        // Expandability is computed here only on a fresh start, because a restart has already
        // restored it above.
        if ( Audio30912_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio30912_track_types,
                        R.array.Audio30912_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // Only an expansion shows the spinner; a plain load doesn't.
            if ( Audio30912_PlaylistManager.isExpanding( this ) )
                showRefreshAction();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio30912_track_types,
                    R.array.Audio30912_track_files);
            if ( playlistExpandable )
            {
                refreshActionNeeded = true;
                // One day is the largest age accepted for the saved playlist. 0 is passed while a
                // track info dialog is being restored.
                boolean restart = !showingTrackInfo && !restoringTrackInfo;
                requestPlaylistFromManager( restart ? DateUtils.DAY_IN_MILLIS : 0L );
            }
            else
            {
                // Without expandable entries, the playlist is built synchronously from the four
                // track arrays and shown at once.
                Playlist.PlaylistExpander p = new Playlist.PlaylistExpander( this );
                p.id = "Audio30912/playlist_280817_62321_30912";
                p = p.addTracks( this,
                        R.array.Audio30912_track_files,
                        R.array.Audio30912_track_titles,
                        R.array.Audio30912_track_descriptions,
                        R.array.Audio30912_track_types );
                p.source = Playlist.PlaylistSource.AUTOMATIC;
                p.shuffleMode = loadShuffleMode();
                p.repeatMode = loadRepeatMode();
                p.ownerClassName = getClass().getName();
                playlist = p.build();
                refreshTrackList();
            }
        }

        // The volume keys then change the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.setupAds( this, adLayout );

        Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();

        // -1 takes the icon color from the toolbar theme.
        applyToolbarColor( -1 );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio30912_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * After the write-settings screen, a pending sound request goes on to the storage permission
     * step if the permission is now granted; otherwise it is dropped. Every result is also passed
     * to the superclass.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == REQUEST_WRITE_SETTINGS )
        {
            if ( canWriteSettings() )
            {
                if ( pendingRequestCode != -1 && pendingItemIndex != -1 )
                    ensureStorageThenSet( pendingRequestCode, pendingItemIndex );
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs: the info dialog, around a freshly inflated view kept in
     * trackInfoView, and an indeterminate progress dialog whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;

        switch ( id )
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from( this );
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick( DialogInterface dialog, int id )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel stops the task and drops the pending item. removeDialog discards
                        // the dialog, so the next showDialog builds a new one.
                        if (infoLoadTask != null)
                        {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }


    /**
     * Runs every time a managed dialog is shown. For the info dialog it copies the stored texts
     * into the view; for the progress dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case DIALOG_TRACK_INFO:
            {
                // Each section below has a heading, a divider and a text. All three are shown when
                // the section's text is non-empty and set to GONE otherwise, so an empty section
                // leaves no gap.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView title = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( title != null )
                    {
                        // A missing title is replaced by the track_has_no_title text instead of
                        // being hidden.
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                            title.setText( trackInfoTitle );
                        else
                            title.setText( getString( R.string.track_has_no_title ) );
                    }

                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistSummary = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( artistHeading != null )
                            artistHeading.setVisibility( View.VISIBLE );
                        if ( artistLine != null )
                            artistLine.setVisibility( View.VISIBLE );
                        if ( artistSummary != null )
                        {
                            artistSummary.setText( trackInfoArtist );
                            artistSummary.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( artistHeading != null )
                            artistHeading.setVisibility( View.GONE );
                        if ( artistLine != null )
                            artistLine.setVisibility( View.GONE );
                        if ( artistSummary != null )
                            artistSummary.setVisibility( View.GONE );
                    }

                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView albumSummary = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumHeading != null )
                            albumHeading.setVisibility( View.VISIBLE );
                        if ( albumLine != null )
                            albumLine.setVisibility( View.VISIBLE );
                        if ( albumSummary != null )
                        {
                            albumSummary.setText( trackInfoAlbum );
                            albumSummary.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( albumHeading != null )
                            albumHeading.setVisibility( View.GONE );
                        if ( albumLine != null )
                            albumLine.setVisibility( View.GONE );
                        if ( albumSummary != null )
                            albumSummary.setVisibility( View.GONE );
                    }

                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView yearSummary = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if ( yearHeading != null )
                            yearHeading.setVisibility( View.VISIBLE );
                        if ( yearLine != null )
                            yearLine.setVisibility( View.VISIBLE );
                        if ( yearSummary != null )
                        {
                            yearSummary.setText( trackInfoYear );
                            yearSummary.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( yearHeading != null )
                            yearHeading.setVisibility( View.GONE );
                        if ( yearLine != null )
                            yearLine.setVisibility( View.GONE );
                        if ( yearSummary != null )
                            yearSummary.setVisibility( View.GONE );
                    }

                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastInfoSummary = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutcastHeading != null )
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        if ( shoutcastLine != null )
                            shoutcastLine.setVisibility( View.VISIBLE );
                        if (shoutcastInfoSummary != null)
                        {
                            shoutcastInfoSummary.setText( trackInfoShoutcast );
                            shoutcastInfoSummary.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( shoutcastHeading != null )
                            shoutcastHeading.setVisibility( View.GONE );
                        if ( shoutcastLine != null )
                            shoutcastLine.setVisibility( View.GONE );
                        if ( shoutcastInfoSummary != null )
                            shoutcastInfoSummary.setVisibility( View.GONE );
                    }

                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    TextView descriptionInfoSummary = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionHeading != null )
                            descriptionHeading.setVisibility( View.VISIBLE );
                        if ( descriptionLine != null )
                            descriptionLine.setVisibility( View.VISIBLE );
                        if ( descriptionInfoSummary != null )
                        {
                            descriptionInfoSummary.setText( trackInfoDescription );
                            descriptionInfoSummary.setVisibility( View.VISIBLE );

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                // The scroll is posted so that it runs after layout, when the
                                // text's height is known; ScrollView clamps a scroll beyond its
                                // content.
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeading != null )
                            descriptionHeading.setVisibility( View.GONE );
                        if ( descriptionLine != null )
                            descriptionLine.setVisibility( View.GONE );
                        if ( descriptionInfoSummary != null )
                            descriptionInfoSummary.setVisibility( View.GONE );
                    }
                }

                break;
            }

            // Starts the lookup for pendingInfoItem. A live source has its page fetched, unless
            // the link matches the last failure. An asset is read through a file descriptor, and
            // any other track goes to the remote loader. Every path ends in one of this screen's
            // four track-info helpers, Audio30912TrackInfoListener to
            // Audio30912TrackInfoErrorRunnable, which close this dialog.
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem item = pendingInfoItem;
                if ( item != null )
                {
                    if ( item.type.isLive() )
                    {
                        if ( differsFromLastBadHtml(item.uri) )
                        {
                            // pendingInfoItem stays set while the task runs, so a rotation can
                            // restart the lookup.
                            pendingInfoItem = item;

                            HtmlFetchTask task = new HtmlFetchTask( new Audio30912TrackInfoListener( this, item ) );
                            infoLoadTask = task;
                            task.execute( new String[]{item.uri} );
                        }
                        else
                        {
                            // Same page that failed before: don't fetch it again.
                            showTrackInfo( item, TrackInfo2.empty() );
                        }
                    }
                    else
                    {
                        pendingInfoItem = item;

                        Audio30912TrackInfoCallback callback = new Audio30912TrackInfoCallback( this, item );

                        if ( item.isAsset() )
                        {
                            AssetInfoTask task = new AssetInfoTask( callback );
                            infoLoadTask = task;
                            try
                            {
                                String link = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset path joins the playlist folder and the item link, for
                                // example folder "audio" and link "a.mp3" give "audio/a.mp3". A
                                // null or empty folder uses the link alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + link : link;
                                task.execute( new AssetFileDescriptor[]{getAssets().openFd(assetPath)} );
                            }
                            catch ( IOException e )
                            {
                                // If the asset can't be opened, the lookup ends at once and
                                // Audio30912TrackInfoRunnable is posted in its place.
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingInfoItem = null;
                                if ( uiHandler != null )
                                {
                                    uiHandler.post( new Audio30912TrackInfoRunnable( this, item ) );
                                }
                            }
                        }
                        else
                        {
                            // Any other track's details are looked up from its link by the remote
                            // loader.
                            RemoteTrackInfoLoader task = new RemoteTrackInfoLoader( callback );
                            infoLoadTask = task;
                            task.execute( new String[]{item.uri} );
                        }
                    }
                }
                else
                {
                    // No pending item: close the progress dialog with an error toast.
                    if ( uiHandler != null )
                    {
                        uiHandler.post( new Audio30912TrackInfoErrorRunnable( this ) );
                    }
                }
                break;
            }
        }
    }

    /**
     * Ends a lookup and opens the info dialog. The work is posted to uiHandler, so callers on any
     * thread can use it, and the progress dialog is removed first. For a stream with metadata, the
     * current song goes two line separators below the track title: "Radio" and "Tune" give
     * "Radio", a blank line, then "Tune". The shoutcast section then lists status, listeners and
     * bitrate.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo2 info )
    {
        infoLoadTask = null;
        pendingInfoItem = null;

        if ( uiHandler != null )
        {
            uiHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( DIALOG_TRACK_INFO_PROGRESS );

                    String shoutcastInfo;
                    String trackTitle;

                    // The check uses ==, so a result counts as empty only when it is the very
                    // object returned by empty().
                    if ( info != null && info != TrackInfo2.empty() )
                    {
                        String lineSep = System.getProperty( "line.separator" );
                        if ( info.getSongTitle().length() > 0 )
                            trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        else
                            trackTitle = item.title;

                        // Any non-zero online status counts as online.
                        String online = info.online != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline );
                        shoutcastInfo = online + lineSep
                                + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + lineSep
                                + getString( R.string.metadata_peak_listeners, info.peakListeners ) + lineSep
                                + getString( R.string.metadata_max_listeners, info.maxListeners ) + lineSep
                                + getString( R.string.metadata_bitrate, info.bitrate );
                    }
                    else
                    {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so those sections stay hidden for every
                    // track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top of the description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );

                    differsFromLastBadHtml(item.uri);
                }
            } );
        }
    }


    /** The track-info helpers' first step: the lookup is over. */
    static void clearTrackInfoTask( Audio30912 owner )
    {
        owner.infoLoadTask = null;
    }

    /** The track-info helpers' second step: a fresh info dialog starts at its top. */
    static void resetTrackInfoScroll( Audio30912 owner )
    {
        owner.trackInfoScrollY = 0;
    }

    /** The track-info helpers' third step: no item is waiting for its info any more. */
    static void clearPendingTrackInfoItem( Audio30912 owner )
    {
        owner.pendingInfoItem = null;
    }


    /**
     * True for a non-null link that differs from the last failing one. With no failure recorded,
     * any non-null link differs; a null link never does.
     */
    private boolean differsFromLastBadHtml( String link )
    {
        return link != null && !link.equals(lastBadHtml);
    }


    /**
     * Inflates the list menu, then pins share as an action with its icon, or removes it. The
     * refresh item is kept only for expandable playlists, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareActionEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( refreshActionNeeded )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressAnimating )
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * A running lookup is cancelled, and its references are dropped together with the service
     * reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if ( infoLoadTask != null )
        {
            infoLoadTask.cancel( true );
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * Builds the title, then artist, album and year in parentheses, then the link if the item
     * shows links. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Without
     * a title only the link is used. The result is wrapped in listening_to; an empty one stays
     * empty, so the caller falls back to the app name.
     */
    private String describeTrack( AudioItem item )
    {
        String description = "";
        if (item != null)
        {
            description = item.title;
            if ( description == null || description.length() <= 0 )
                description = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With only an album and a year the text reads "Song (B, 2001)"; with only a year
                // it reads "Song (2001)".
                if ( hasArtist || hasAlbum || hasYear )
                {
                    description += " (";
                    if ( hasArtist )
                    {
                        description += artist;
                        if ( hasAlbum )
                            description += ", " + album;
                        if ( hasYear )
                            description += ", " + year;
                    }
                    else if ( hasAlbum )
                    {
                        description += album;
                        if ( hasYear )
                            description += ", " + year;
                    }
                    else if ( hasYear )
                        description += year;
                    description += ")";
                }

                // Add the track link.
                if ( item.showsUri() )
                {
                    // The space is added only when some text comes before the link.
                    if ( description.length() > 0 )
                        description += " ";
                    description += item.uri;
                }
            }
        }

        return description.length() > 0 ? getString( R.string.listening_to, description ) : "";
    }

    /**
     * Handles the action bar items. Share uses the service's now-playing text if it has one, then
     * the playlist's current track, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean status = false;
        switch ( item.getItemId() )
        {
            case R.id.share:
            {
                String description = "";
                if ( audioService != null && audioService.hasTrack() )
                {
                    String track = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if ( track != null && track.length() > 0 && !track.equals( getString( R.string.no_track ) ) )
                        description = getString(R.string.listening_to, track);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.showsUri() )
                    {
                        if ( description.length() > 0 )
                            description += " ";
                        description += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int currentIndex = playlist.getCurrentIndex();
                        // -1 means the playlist has no current track, so the description stays
                        // empty.
                        if ( currentIndex != -1 )
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            description = describeTrack( currentItem );
                        }
                    }
                }

                if ( description.length() == 0 )
                    description = getString( R.string.listening_to,
                            AppNameResolver.getName( this, appNameResId ) );

                Intent sendTextIntent = new Intent( Intent.ACTION_SEND );
                sendTextIntent.setType( "text/plain" );
                sendTextIntent.putExtra( Intent.EXTRA_TEXT, description );
                startActivity(sendTextIntent);

                status = true;
                break;
            }

            case R.id.stop:
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                status = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion rebuilds the list, so
                // refreshTrackList can return to it.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                status = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    status = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    status = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    status = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                status = true;
                break;

            default:
                break;
        }

        return status || super.onOptionsItemSelected( item );
    }

    /**
     * Scroll position and player state are saved every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        activityRetained = false;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Checks the submenu items that match the persisted modes; an unknown repeat mode checks
        // the off item.
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null )
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if ( subMenu != null )
            {
                MenuItem checked = subMenu.findItem( loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on );
                if ( checked != null )
                    checked.setChecked( true );
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null )
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch ( repeatMode )
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checked = subMenu.findItem( itemId );
                if ( checked != null )
                    checked.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * A granted storage permission finishes the remembered sound request for pendingItemIndex.
     * Whatever the answer, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String permissions[], int[] grantResults )
    {
        switch ( requestCode )
        {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setItemAsSound( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setItemAsSound( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case REQUEST_ALARM_SOUND:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setItemAsSound( pendingItemIndex, RingtoneManager.TYPE_ALARM );
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the screen comes back from the background, an expandable playlist is refreshed
     * according to the manager's status. A list that was expanded is expanded again, and a saved
     * one is reloaded if it is no older than a day. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Audio30912_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if ( status == PlaylistStatus.SAVED )
                requestPlaylistFromManager( DateUtils.DAY_IN_MILLIS );
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle in )
    {
        super.onRestoreInstanceState( in );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves what onCreate restores: the lookup in progress, the info dialog texts and scroll, the
     * refresh state and the title text.
     */
    @Override
    public void onSaveInstanceState( Bundle state )
    {
        super.onSaveInstanceState( state );

        if ( pendingInfoItem != null )
        {
            state.putParcelable( "GettingTrackInfo", pendingInfoItem );
        }

        state.putString( "LastBad7Html", lastBadHtml );
        state.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is left out, and onCreate reads its default of 0.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        state.putString( "TrackInfoTitle", trackInfoTitle );
        state.putString( "TrackInfoAlbum", trackInfoAlbum );
        state.putString( "TrackInfoArtist", trackInfoArtist );
        state.putString( "TrackInfoYear", trackInfoYear );
        state.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        state.putString( "TrackInfoDescription", trackInfoDescription );

        state.putBoolean( "StartProgressWhenActionReady", progressAnimating );
        state.putBoolean( "NeedRefreshAction", refreshActionNeeded );

        state.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        state.putString( "StatusText", statusText );
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // The start intent is bound with BIND_AUTO_CREATE, so the service is created if needed.
        // The request flag prevents a second bind while the first is still pending.
        if ( !serviceBound && !serviceBindRequested )
        {
            serviceBindRequested = true;
            Intent intent = new Intent( "com.cyrevik.souratealbaqarah.audio.action.START",
                    null,
                    this,
                    AudioService.class );
            intent.putExtra( "com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0 );
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is registered once per start. onStop unregisters it and nulls the field,
        // so the next start registers it again.
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED" );
            filter.addAction( "com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.cyrevik.souratealbaqarah.broadcast.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                registerReceiver( audioServiceReceiver, filter );
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                registerReceiver( ringtoneReceiver, filter );
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                registerReceiver( playlistManagerReceiver, filter );
        }

        // The seek bar is refreshed with the views of the current layout. If the service isn't
        // bound yet, onServiceConnected refreshes it once more.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager isn't already saving or
        // expanding it.
        if ( playlistExpandable && !Audio30912_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylistToFile();

        if ( cacheStateTask != null )
        {
            cacheStateTask.cancel( true );
            cacheStateTask = null;
        }

        // The state broadcasts that stop the blink end here; onServiceConnected starts it again.
        if ( blinkTimer != null && timeCurrentView != null )
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }

        // A bind still pending, or one whose service went away, is released too.
        if ( serviceBound || serviceBindRequested )
        {
            unbindService( playbackConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }

        if ( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so that the next start looks them up again, and the refresh
        // spinner is cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A bgColor of -1 means no color, and the controls keep their background.
     */
    @Override
    protected void onToolbarSwatchReady( int bgColor, int titleColor )
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById( R.id.music_controls );
            if ( layout != null )
                layout.setBackgroundColor(toolbarColor);
        }

        // The title color becomes the active icon color; -1 here takes the color from the theme
        // instead.
        applyToolbarColor( titleColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Runs off the main thread and aligns the cache entries with the current state. Entries marked
     * saved whose file is gone, or whose storage is unavailable, are unmarked. Queued downloads
     * start when the device is connected, and play marks move to the track the service is on. It
     * returns whether anything changed, so onPostExecute redraws only then. activity must be set
     * before execute.
     */
    final class CacheStateSyncTask extends AsyncTask
    {
        Audio30912 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground( Object[] params )
        {
            boolean needsDisplayRefresh;
            if ( activity.playlist != null && activity.audioCacheService != null )
            {
                // Storage availability and connectivity are read once per run, before the loop.
                boolean keepCacheFiles = ConnectivityChecker.isStorageAvailable();
                boolean autoDownload = ConnectivityChecker.isConnected();

                if ( activity.audioService != null )
                {
                    // serviceItem is the service's current track only when the service plays this
                    // playlist; otherwise AudioItem.empty() is compared instead.
                    boolean isSameAudioList = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem serviceItem = isSameAudioList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    needsDisplayRefresh = false;
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // between tracks.
                    for ( int i = 0; i < trackCount && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );

                        if ( item != null )
                        {
                            String key = item.uri;
                            boolean isCurrent = item.isSameTrack( serviceItem );

                            // Does our cache know about this item?
                            if ( activity.audioCacheService.contains( key ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( key );

                                // A saved flag stays only when storage is available and the cached
                                // file exists; if either fails, the flag is cleared.
                                if ( cacheItem.saved && !(keepCacheFiles && activity.isFileCached( key )) )
                                {
                                    activity.audioCacheService.setSaved( key, false );
                                    needsDisplayRefresh = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A queued entry is downloaded without autoplay once the device is
                                // connected; live or non-downloadable tracks stay queued.
                                if ( autoDownload && status == CacheItem.CacheState.QUEUED )
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.audioCacheService.download(item.uri, false, false);
                                }
                                else
                                {
                                    // Otherwise, a PLAYING or STREAMING mark on any track other
                                    // than the service's current one is reset to STOPPED.
                                    if ((status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING) &&
                                            (!isSameAudioList || !isCurrent))
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        needsDisplayRefresh = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused; a stopped service leaves the
                            // mark as it is.
                            if ( isSameAudioList && isCurrent)
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setStatus( key, CacheItem.CacheState.STREAMING );
                                        needsDisplayRefresh = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( key, CacheItem.CacheState.PLAYING );
                                        needsDisplayRefresh = true;
                                    }
                                }
                                else
                                {
                                    if ( activity.audioService.isPaused() )
                                    {
                                        activity.audioCacheService.setStatus( key, CacheItem.CacheState.PAUSED );
                                        needsDisplayRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service, only the saved flags are checked.
                    int trackCount = activity.playlist.size();
                    needsDisplayRefresh = false;
                    for ( int i = 0; i < trackCount && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );

                        if ( item != null )
                        {
                            String key = item.uri;
                            if ( activity.audioCacheService.contains( key )
                                    && activity.audioCacheService.getItem( key ).saved
                                    && !(keepCacheFiles && activity.isFileCached( key )) )
                            {
                                activity.audioCacheService.setSaved( key, false );
                                needsDisplayRefresh = true;
                            }
                        }
                    }
                }
            }
            else
            {
                needsDisplayRefresh = false;
            }

            return new Boolean( needsDisplayRefresh );
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean needsDisplayRefresh = (Boolean) result;
            // A cancelled task never redraws, even if it finished its loop.
            if ( !isCancelled() && needsDisplayRefresh && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * -1 takes the active color from the toolbar theme and keeps the previous color when the theme
     * attribute is missing. Any other value is used as given. The inactive color is derived from
     * the active one and used for shuffle and repeat while off; every other control uses the active
     * color.
     */
    private void applyToolbarColor(int newActiveColor)
    {
        int toolbarTheme;
        if ( newActiveColor == -1 )
        {
            toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0)
                activeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
        }
        else
            activeColor = newActiveColor;

        // The inactive color stays equal to the active one when the toolbar theme attribute is
        // absent.
        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
            inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ), activeColor );

        ImageView play = (ImageView) findViewById( R.id.play );
        if ( play != null )
            play.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        ImageView pause = (ImageView) findViewById( R.id.pause );
        if ( pause != null )
            pause.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        TextView trackTitleView = (TextView) findViewById( R.id.track_title );
        if ( trackTitleView != null )
            trackTitleView.setTextColor( activeColor );
        TextView timeCurrentView = (TextView) findViewById( R.id.time_current );
        if ( timeCurrentView != null )
            timeCurrentView.setTextColor( activeColor );
        ImageView prev = (ImageView) findViewById( R.id.prev );
        if ( prev != null )
           prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        ImageView next = (ImageView) findViewById( R.id.next );
        if ( next != null )
            next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        // The mode indicators keep the color of the mode they show.
        ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffle != null )
            shuffle.setColorFilter( loadShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN );
        ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeat != null )
            repeat.setColorFilter( loadRepeatMode() != Playlist.RepeatMode.OFF ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN );
        TextView timeTotalView = (TextView) findViewById( R.id.time_total );
        if ( timeTotalView != null )
            timeTotalView.setTextColor( activeColor );
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Second permission step of setting a sound. The request is remembered first. Without the
     * external storage permission, a dialog explains it or the permission is requested at once,
     * with the sound's code as the request code so onRequestPermissionsResult can finish it. With
     * the permission already granted, the sound is set now and the pending request cleared.
     */
    private void ensureStorageThenSet( final int requestCode, int itemIndex )
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // If we don't have permission to write files externally,
        // show the permission dialog and ask.
        int permissionCheck = ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int button )
                            {
                                switch ( button )
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                    }
                                    break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingRequestCode still holds requestCode here. It was
                                        // set on entry, and only the other buttons or a cancel
                                        // reset it.
                                        ActivityCompat.requestPermissions( Audio30912.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode );
                                    }
                                    break;

                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        } );
            }
            else
                ActivityCompat.requestPermissions( this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode );
        }
        else
        {
            switch ( requestCode )
            {
                case REQUEST_RINGTONE:
                    setItemAsSound( itemIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setItemAsSound( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case REQUEST_ALARM_SOUND:
                    setItemAsSound( itemIndex, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }


    /**
     * A key counts as cached only when the cache service is bound, the key is non-empty and a file
     * exists at the path the service gives for it.
     */
    private boolean isFileCached( String key )
    {
        return audioCacheService != null && key != null && key.length() > 0
                && new File( audioCacheService.getPath( key ) ).exists();
    }


    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMsecs as the largest
     * accepted age. The result returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
     * an expansion.
     */
    private void requestPlaylistFromManager( long maxAgeMsecs )
    {
        Intent i = new Intent( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.action.LOAD",
                null,
                Audio30912.this,
                Audio30912_PlaylistManager.class );
        i.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30912_playlist.json" );
        i.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs );
        startService( i );
    }


    /**
     * Shows the current playlist. The adapter is created once and afterwards only given the new
     * playlist, so its row views and listeners are kept. The list then scrolls to the saved row
     * index, or to 0 if none is stored.
     */
    private void refreshTrackList()
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter( new AudioListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio30912) );
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                int currentIndex = prefs.getInt( "listIndex", 0 );
                if ( layoutManager != null )
                    layoutManager.scrollToPosition(currentIndex);
            }

            // A pending first-track start runs only if the service is stopped, or paused on a
            // different playlist, so a paused session of this list isn't restarted.
            if ( scrollPending && playlist != null && audioService != null )
            {
                boolean playSameTrack = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && !playSameTrack) )
                    playTrackAt( 0 );
                scrollPending = false;
            }
        }
    }


    /**
     * Moves the cursor to itemIndex and asks the service to play that row. Nothing is sent when
     * the adapter has no item at that index or the service isn't connected yet. recyclerView must
     * already exist, which onCreate ensures.
     */
    private void playTrackAt( int itemIndex )
    {
        if ( playlist != null )
            playlist.setCurrentIndex( itemIndex );

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem current = adapter != null ? (AudioItem) adapter.getItem( itemIndex ) : null;
        if ( current != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoStart( false );

            Intent i = new Intent( audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass() );
            i.putExtra( "com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", itemIndex );
            startService( i );

            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text.
            trackTitleView = null;

            // If the connection was lost, the same play intent is used to bind again;
            // onServiceConnected then refreshes the seek bar.
            if ( !serviceBound )
            {
                serviceBindRequested = true;
                bindService( i, playbackConnection, Context.BIND_AUTO_CREATE );
            }
            else
                updateSeekBar();
        }
    }


    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int ringtoneType )
    {
        String toneTypeName;
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                toneTypeName = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                toneTypeName = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                toneTypeName = getString( R.string.alarm_sound );
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return toneTypeName;
    }

    /**
     * Checks the conditions in order: external storage mounted, a playlist present, a valid index,
     * not a live stream, and a phone when the target is the ringtone. Only when all pass does
     * SetRingtoneService receive the item, the playlist folder and the type. Each failed check
     * shows its own toast.
     */
    private void setItemAsSound( int itemIndex, int ringtoneType )
    {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            if ( playlist != null )
            {
                AudioItem item = playlist.isValidIndex( itemIndex ) ? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    if ( item.type.isLive() )
                    {
                        String toneTypeName = getSoundTypeName( ringtoneType );
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, toneTypeName ), Toast.LENGTH_LONG ).show();
                    }
                    else if ( !isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        // Devices without telephony can't have a phone ringtone.
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            String toneTypeName = getSoundTypeName( ringtoneType );
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, toneTypeName ), Toast.LENGTH_LONG ).show();
        }
    }


    /**
     * A device counts as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as a phone.
     */
    private boolean isPhoneDevice()
    {
        boolean isPhone = false;
        TelephonyManager telManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        if ( telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
            isPhone = true;
        return isPhone;
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller passes true and the
     * service holds this playlist; otherwise play appears.
     */
    private void updatePlayPauseButtons( boolean show )
    {
        show = show && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null )
        {
            if ( show )
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            if ( show )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then persists it so
     * loadRepeatMode returns it next time. A null or empty message shows no toast.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message )
    {
        if ( audioService != null )
            audioService.setRepeatMode(mode);
        if ( playlist != null )
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putString( REPEAT_MODE, mode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast( message );
    }


    /**
     * Applies the shuffle mode to both lists. Turning shuffle on reshuffles the local list, and
     * also the service list when it exists and its order differs from the local one. Switching to
     * sequential only changes the mode field and keeps the current order.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        // Apply the shuffle mode to the service's playlist as well.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if ( serviceList != null )
        {
            serviceList.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !serviceList.hasSameOrder(playlist)) )
                serviceList.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putString( PLAYLIST_MODE, mode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast( message );
    }


    /**
     * Reuses one Toast object and sets the new text on it for each message; null or empty text
     * shows nothing.
     */
    private void showToast( String text )
    {
        if ( text != null && text.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }


    /**
     * SEQUENTIAL and unknown modes draw the shuffle icon in the inactive color. SHUFFLE only
     * switches to the active color and keeps the current drawable.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode mode )
    {
        ImageButton shuffleImage = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleImage != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    shuffleImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    shuffleImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }


    /**
     * OFF and unknown modes use the plain repeat icon in the inactive color. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in the active color.
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
    {
        ImageView repeatImage = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatImage != null )
        {
            switch ( repeatMode )
            {
                case OFF:
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    int color = ThemeUtils.getAttrColor( this, R.attr.colorPrimary );
                    repeatImage.setColorFilter( color );
                    repeatImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }


    private void setCurrentTimeText( String text )
    {
        if ( timeCurrentView == null )
            timeCurrentView = (TextView) findViewById( R.id.time_current );
        if ( timeCurrentView != null )
            timeCurrentView.setText( text );
    }


    private void setTotalTimeText( String text )
    {
        if ( timeTotalView == null )
            timeTotalView = (TextView) findViewById( R.id.time_total );
        if ( timeTotalView != null )
            timeTotalView.setText( text );
    }


    /**
     * The text is also kept in statusText so it can be saved and restored with the instance.
     */
    private void setTrackTitleText( String text )
    {
        statusText = text;
        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );
        if ( trackTitleView != null )
            trackTitleView.setText( text );
    }


    // Adopts the position and state of the service's playlist into the given playlist.
    private void syncWithServicePlaylist( Playlist newList )
    {
        // If the service's list doesn't match the current playlist, the new list must hold the
        // same tracks as the service's list, or nothing at all is changed. The index then comes
        // from the service's cursor when it points at the service's current item, else it is found
        // in the new list by item and then by URI. A cursor of 3 that points elsewhere, with the
        // playing item at 5 in the new list, selects 5. A service without a list simply receives
        // the new one.
        if ( audioService != null && newList != null )
        {
            Playlist serviceList = audioService.getPlaylist();
            if ( serviceList != null )
            {
                Playlist.prepareComparison();
                if ( !serviceList.matches( playlist ) )
                {
                    if ( !serviceList.isSamePlaylist( newList ) )
                        return;

                    int i = serviceList.getCurrentIndex();
                    if ( i == -1 || !AudioItem.areSame( serviceList.getItem( i ), audioService.getCurrentItem() ) )
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if ( serviceItem != null )
                        {
                            i = newList.indexOf( serviceItem );
                            if ( i == -1 )
                                i = newList.indexOfUri( serviceItem.uri );
                        }
                        else
                            i = -1;
                    }

                    if ( newList.isValidIndex( i ) )
                        newList.setCurrentIndex( i );
                }
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist( newList );
            audioService.startPosition = 0;
        }
    }


    /**
     * A row tap plays that track; negative indexes are ignored.
     */
    @Override
    public void onTrackSelected( int itemIndex )
    {
        if ( itemIndex >= 0 )
        {
            playTrackAt( itemIndex );
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Builds the long-press menu for one row. Every entry carries the row index as its item id,
     * which onContextItemSelected reads back. The ringtone entry appears only on phones.
     */
    @Override
    public void onCreateTrackMenu( ContextMenu menu, int itemIndex )
    {
        if (playlist != null && playlist.isValidIndex( itemIndex ) )
        {
            AudioItem item = playlist.getItem( itemIndex );
            if ( item != null )
            {
                menu.setHeaderTitle(item.title);
                menu.add( MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            if ( ringtoneMenuEnabled && isPhoneDevice() )
            {
                menu.add( MENU_GROUP_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone );
            }
            if (notificationMenuEnabled)
                menu.add( MENU_GROUP_SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound );
            if (alarmMenuEnabled)
                menu.add( MENU_GROUP_SET_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound );
            if (shareMenuEnabled)
                menu.add( MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share );
        }
    }


    /**
     * Mirrors the service's broadcasts in the controls, but only while the service holds this
     * playlist; broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // If the current track isn't the player's track, don't update
            // the display.
            if ( !isPlaylistPlaying() )
                return;

            if ( "com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateString = intent.getStringExtra( "com.cyrevik.souratealbaqarah.extra.STATE" );
                intent.getIntExtra( "com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0 );

                // valueOf throws for a missing or unknown state name, so the service must send the
                // name of a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText( audioService.getNowPlayingText() );
                        // Preparing already shows pause, resets the time to 0:00 and ends any
                        // blink.
                        updatePlayPauseButtons( true );
                        if ( blinkTimer != null && timeCurrentView != null )
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        if ( blinkTimer != null && timeCurrentView != null )
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }
                        // On stop the title is blanked unless it already shows the no_track text.
                        if ( statusText != null &&
                                !statusText.equals( getString(R.string.no_track) ))
                            setTrackTitleText( "" );
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons( true );
                        if ( blinkTimer != null && timeCurrentView != null )
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons( false );
                        // A pause starts the blinking of the current time; the other handled
                        // states stop it and leave the time visible.
                        if ( blinkTimer != null )
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so the list reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
            {
                if ( "com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    if ( seekBar != null )
                    {
                        // The broadcast position replaces the seek bar progress directly; a
                        // missing extra reads as 0.
                        int played = intent.getIntExtra( "com.cyrevik.souratealbaqarah.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( played );
                        setCurrentTimeText( TimeFormatter.format( played ) );
                    }
                }
                else if ( "com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    String toDisplay = intent.getStringExtra( "com.cyrevik.souratealbaqarah.extra.NOW_PLAYING_TEXT" );
                    // An empty text shows no_track. While the service is stopped, a new text is
                    // blanked instead, unless the title already reads no_track.
                    if ( toDisplay == null || toDisplay.length() == 0 )
                        toDisplay = getString( R.string.no_track );
                    else if ( audioService != null )
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if ( playbackState == AudioService.PlaybackState.Stopped )
                            if ( statusText != null &&
                                !statusText.equals( getString(R.string.no_track) ) )
                                toDisplay = "";
                    }

                    setTrackTitleText( toDisplay );
                }
                else if ( "com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED".equals( action ) )
                {
                }
                else if ( "com.cyrevik.souratealbaqarah.broadcast.ERROR".equals( action ) )
                {
                    String errorMessage = intent.getStringExtra( "com.cyrevik.souratealbaqarah.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null )
                    {
                        // An error message replaces the title; a broadcast without one changes
                        // nothing.
                        setTrackTitleText( errorMessage );
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Currently we don't have any actions to attach to
            // the AudioCacheService.
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if ( "com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces the current one,
     * a failed load starts an expansion, and a failed expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service is given the new list later
                // only if it exists and holds either no list or the same list as the old local
                // one.
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) )
                    updateService = false;

                // We need to keep these shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio30912_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    // The persisted modes overwrite whatever modes the loaded list carries.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist( playlist );

                    refreshTrackList();
                    updateShuffleIcon( loadShuffleMode() );
                    updateRepeatIcon( loadRepeatMode() );

                    // The merged list is written back to the JSON file.
                    savePlaylistToFile();

                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if ( audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if ( blinkTimer != null )
                            blinkTimer.start();
                    }
                }
            }
            else if ( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager failed to load the playlist cache, so expand the playlist.
                expandPlaylist();
            }
            else if ( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) )
                    updateService = false;

                // We need to keep these shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio30912_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist( playlist );

                    refreshTrackList();
                    updateShuffleIcon( loadShuffleMode() );
                    updateRepeatIcon( loadRepeatMode() );

                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a list came back.
                hideRefreshAction();
            }
            else if ( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.cyrevik.souratealbaqarah.Audio30912.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String statusName = intent.getStringExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS" );
                if ( statusName != null )
                {
                    // valueOf throws for a name that isn't a PlaylistStatus constant; only an
                    // expansion error changes the display here.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status )
                    {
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
}
