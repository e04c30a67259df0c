/*
 * Playlist screen that lists its tracks and drives AudioService through start-service intents and
 * a bound connection. onCreate either builds the playlist from resource arrays or asks
 * Audio30913_PlaylistManager to load or expand it, and the manager's broadcasts then swap the
 * playlist in. onStart binds the service and registers three receivers, and onStop undoes each of
 * these. Service broadcasts drive the seek bar, the play and pause buttons and the blinking time,
 * but only while the service holds this playlist. Per-track sound actions pass through
 * write-settings and storage permission steps that share the two pending fields.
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
import android.content.res.Resources;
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
 * The playlist screen of Audio30913: its list is expanded from its .m3u by Audio30913_PlaylistManager. It is
 * written in the form of its sibling Audio30921, with its own names.
 */
public class Audio30913
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackActionListener, AudioListAdapter.OnTrackMenuListener
{
    private static boolean sFirstRun = true;

    /**
     * Shared by every instance of this screen; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Permission request code and track index kept until the user answers the permission prompt
    private int pendingPermissionRequest = -1;
    /**
     * -1 in both fields means no request is pending. Every outcome (grant, refusal, cancel or
     * settings result) resets them together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced from the podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cached lookup of R.id.track_title. It is set to null to make setTrackTitle find the view
     * again, which onStop does, and which playTrackAt does so that updateSeekBar reloads the
     * now-playing text.
     */
    private TextView     trackTitleView;
    /**
     * updateSeekBar looks this up again on every call, and onStop nulls it. POSITION_CHANGED
     * broadcasts skip their update while it is null, and the Stopped case looks it up again by
     * itself.
     */
    private SeekBar      seekBar;
    /**
     * Filled in by setCurrentTimeText the first time it is used and never reset. The blinker and
     * every place that stops it check this field, so they do nothing until the view has been found
     * once.
     */
    private TextView     currentTimeView;
    private TextView     totalTimeView;
    private boolean      cacheBound;
    /**
     * Set only by cacheServiceConnection. While it is null, download and delete requests go out as
     * intents to AudioCacheService, and cancelling or clearing progress is skipped.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheStore   cacheItemLoader;
    private CacheStatusTask   cacheStatusTask;

    private Toast toast = null;

    /**
     * Vertical offset of the info dialog's scroll view. It is captured in onSaveInstanceState,
     * read back in onCreate, and applied after layout in onPrepareDialog.
     */
    int     trackInfoScrollY;
    /**
     * These strings are what the info dialog shows. onPrepareDialog hides the row group of any
     * field that is null or empty. The title is the exception: it falls back to the
     * track_has_no_title text.
     */
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    /**
     * True from the moment an info dialog is opened until its OK button or a cancel. It is saved
     * with the instance state. After recreation it makes onCreate load the playlist with a maximum
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog. Until then onPrepareDialog leaves the info rows alone and
     * onSaveInstanceState records no scroll offset.
     */
    private View trackInfoView;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Clicks, menus and broadcasts can arrive
     * before the bind completes, so each use checks for null first.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. playTrackAt uses
     * it to choose between binding and refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that has been started but not yet undone. onStop unbinds whenever this or
     * serviceBound is set, so a pending bind is also released.
     */
    private boolean serviceBindRequested = false;
    /**
     * Starting tint for the control icons. applyThemeColors replaces it with the toolbar theme's
     * text color or with an explicit color.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * applyThemeColors always resets this to themeColor first. If the toolbar theme supplies a
     * secondary color, that color replaces it.
     */
    private int accentColor = 0xDFFFFFFF;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean retainedInstance;
    /**
     * Set when refresh progress was requested before the menu item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item is kept only when this is true.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist the manager has to expand. It decides whether
     * onStop saves the playlist, whether onRestart reloads it and whether the refresh item is
     * kept.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * These flags gate both the matching context-menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled      = true;
    private boolean notificationMenuEnabled  = true;
    private boolean alarmMenuEnabled         = true;
    private boolean shareMenuEnabled         = true;
    private boolean shareActionEnabled        = true;

    /**
     * Set only while the refresh item is kept in the menu and nulled when it is removed.
     * showRefreshAction and hideRefreshAction act through it.
     */
    private MenuItem                  refreshMenuItem;
    /**
     * Set in onCreate. Several handlers call getAdapter on it without a null check, so the layout
     * must provide R.id.recycler before any click, broadcast or connection callback arrives.
     */
    protected RecyclerView            recyclerView;
    protected LinearLayoutManager     layoutManager;
    /**
     * The playlist this screen shows. It can be the very object the service holds, adopted in
     * onServiceConnected, or a separate object with the same identity. That is why checks here go
     * through isSamePlaylist and not through ==.
     */
    private Playlist playlist;
    /**
     * Reset to false in every onCreate. When true, the next refresh or service connection starts
     * track 0.
     */
    private boolean refreshPending;

    /**
     * Saved with the instance state so the lookup restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running track-info lookup. It is kept so that cancelling the progress dialog and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The text last passed to setTrackTitle. It is compared with the no_track string to decide
     * whether a stop or an empty broadcast blanks the title.
     */
    private String statusText;
    /**
     * Read by differsFromLastBadHtml and carried through the saved instance state.
     */
    volatile String lastBadHtml;

    private boolean    blinkVisible = false;
    /**
     * The flag names the visibility the next tick applies. Because it starts false, the first tick
     * hides the time and the second shows it again. The time view can be left hidden when the
     * blinker stops, so every stop below also sets the view back to VISIBLE.
     */
    private BlinkTimer blinker      = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            // The field is checked on every tick, because setCurrentTimeText finds the view
            // lazily.
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }

                blinkVisible = !blinkVisible;
            }
        }
    } );
    private int               toolbarColor;
    /**
     * Cached by onCreate and updatePlayPauseVisibility. applyThemeColors does its own lookups and
     * leaves these fields as they are.
     */
    private ImageButton       playButton;
    private ImageButton       pauseButton;
    /**
     * Created while the activity is constructed, which happens on the main thread. Work posted to
     * it therefore runs there, where dialogs and views may be changed.
     */
    private final Handler handler          = new Handler();
    /**
     * Reschedules itself every 1000 ms, but only while the service reports it is playing. After a
     * pause or stop the chain ends, and updateSeekBar starts a new one.
     */
    private Runnable          progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    // The position is read once per tick and used for both the bar and the time
                    // text.
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position. The time text then falls
                    // back to 0:00.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        // -1 goes to setProgress unchanged, and ProgressBar clamps it to its
                        // minimum of 0.
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int  displayRotation = -1;

    /**
     * Builds the share text for an item. Example: title "T", artist "A" and year "Y" give "T (A,
     * Y)". With no title, only the URI is used. The result passes through the listening_to format
     * string; an empty description gives an empty result, so the caller falls back to the app name.
     */
    private String describeNowPlaying( AudioItem item )
    {
        // Stays empty for a null item, and for an item with neither a title nor a non-empty URI.
        // The method then returns an empty string.
        String trackDesc = "";
        if ( item != null )
        {
            String title = item.title;
            if ( title != null && title.length() > 0 )
            {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum  = album != null && album.length() > 0;
                boolean hasYear   = year != null && year.length() > 0;

                // Example: title "T" with no artist, album or year stays "T". The parentheses are
                // added only below, when a detail exists.
                trackDesc = title;
                // Details keep the order artist, album, year, separated by ", ". The parentheses
                // appear only when at least one detail is present.
                if ( hasArtist || hasAlbum || hasYear )
                {
                    trackDesc += " (";

                    if ( hasArtist )
                    {
                        trackDesc += artist;

                        if ( hasAlbum )
                        {
                            trackDesc += ", " + album;
                        }

                        if ( hasYear )
                        {
                            trackDesc += ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        // Example: no artist, album "B" and year "Y" give "T (B, Y)". The first
                        // detail present never gets a leading comma.
                        trackDesc += album;
                        if ( hasYear )
                        {
                            trackDesc += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        trackDesc += year;
                    }

                    trackDesc += ")";
                }

                // Example: title "T", artist "A" and showsUri true give "T (A)", then one space,
                // then the item's URI.
                boolean showsUri = item.showsUri();
                if ( showsUri )
                {
                    if ( trackDesc.length() > 0 )
                    {
                        trackDesc += " ";
                    }

                    trackDesc += item.uri;
                }
            }
            else
            {
                String uriString = item.uri;
                if ( uriString != null && uriString.length() > 0 )
                {
                    trackDesc = item.uri;
                }
            }
        }

        // listening_to takes trackDesc as its only format argument.
        return trackDesc.length() > 0 ? getString( R.string.listening_to, trackDesc ) : "";
    }

    /**
     * The request code and track index are stored before anything else, because the prompt, the
     * system permission callback and onActivityResult all pick them up from these fields later.
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
     */
    private void ensureStoragePermission( int requestCode, int trackIndex )
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is the only permission checked here. Any write-settings step has
        // already run before this method is reached, from the context menu or from
        // onActivityResult.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // The rationale path shows the app's own prompt first. Only its positive button
                // goes on to the system request, using the stored request code.
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dlgInterface, int which )
                            {
                                switch ( which )
                                {
                                    // The system answer arrives in onRequestPermissionsResult
                                    // under the stored request code. That method takes the track
                                    // from pendingTrackIndex.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the system permission request dialog
                                        ActivityCompat.requestPermissions( Audio30913.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest );
                                        break;

                                    // Any outcome other than the positive button, including a
                                    // dismissal, drops the pending request. A later grant then has
                                    // nothing to apply.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode );
            }
        }
        else
        {
            // Permission is already held, so the sound is set at once. Request codes outside 1 to
            // 3 do nothing, but the pending fields are still cleared.
            switch ( requestCode )
            {
                // Example: request code 2 with track index 4 sets the item at playlist index 4 as
                // the notification sound.
                case 1:
                    setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }

            // Also cleared on this direct path, so a later onActivityResult finds nothing pending
            // and does not set the sound twice.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The age limit is passed in milliseconds. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad( long maxAge )
    {
        // The action, the extra keys and the file name must match what Audio30913_PlaylistManager
        // reads. expandPlaylist and savePlaylist name the same file.
        Intent intent = new Intent( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.action.LOAD",
                null,
                this,
                Audio30913_PlaylistManager.class );
        intent.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30913_playlist.json" );
        // Example: onCreate and onRestart pass DateUtils.DAY_IN_MILLIS, which is 86,400,000.
        // onCreate passes 0 when an info dialog was showing or pending before recreation.
        intent.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * The result may arrive on any thread. The work is posted to the handler created with the
     * activity, so the dialogs are changed on that handler's thread.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo2 result )
    {
        // The finished request is forgotten first, so a cancel or state save does not act on it.
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed first, so the two dialogs never show
                    // together.
                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    // TrackInfo2.empty() is compared by reference. Anything else counts as real
                    // stream details.
                    if ( result != null && result != TrackInfo2.empty() )
                    {
                        String newline = System.getProperty( "line.separator" );

                        // getSongTitle's result is used without a null check, so a TrackInfo2
                        // other than empty() has to return a string here.
                        String songTitle = result.getSongTitle();
                        if ( songTitle.length() > 0 )
                        {
                            // Example: item title "Radio" and stream title "Song" give "Radio", an
                            // empty line, then "Song".
                            trackInfoTitle = item.title + newline + newline + songTitle;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online status is shown as online.
                        String streamStatus = result.online != 0
                                              ? getString( R.string.metadata_status_online )
                                              : getString( R.string.metadata_status_offline );

                        // Example: online 1, listeners 3 current and 2 unique, peak 5, max 100 and
                        // bitrate 128 give five lines. The first is the online text, then the
                        // current, peak, max and bitrate strings, each filled from its own
                        // resource.
                        trackInfoShoutcast = streamStatus + newline
                                             + getString( R.string.metadata_current_listeners, result.currentListeners,
                                                result.uniqueListeners ) + newline
                                             + getString( R.string.metadata_peak_listeners, result.peakListeners ) + newline
                                             + getString( R.string.metadata_max_listeners, result.maxListeners ) + newline
                                             + getString( R.string.metadata_bitrate, result.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results never fill artist, album or year, so those rows stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item, whatever the stream reported.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Once showDialog has created dialog 2, later calls reuse it. onPrepareDialog
                    // then fills the rows from the fields just written.
                    showDialog( DIALOG_TRACK_INFO );

                    differsFromLastBadHtml( item.uri );
                }
            } );
        }
    }

    /**
     * The mode is written to the local playlist, then to the service's playlist, and then stored.
     * Because onClick and the menus read the stored value, the preference decides what the toggle
     * does next.
     */
    private void setShuffleMode( final Playlist.ShuffleMode shuffleMode, final String message )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        // The service's playlist is handled on its own, because after a reload it can be a
        // different object from the local one.
        Playlist activePlaylist = null;
        if ( audioService != null )
        {
            activePlaylist = audioService.getPlaylist();
        }
        if ( activePlaylist != null )
        {
            activePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // When both fields refer to the same object, it is shuffled only once.
                boolean shuffleNeeded = true;
                if ( playlist != null )
                {
                    shuffleNeeded = !activePlaylist.hasSameOrder( playlist );
                }
                if ( shuffleNeeded )
                {
                    activePlaylist.shuffle();
                }
            }
        }

        // The indicator takes the mode as an argument, so it does not depend on the preference
        // written below.
        updateShuffleIndicator( shuffleMode );

        SharedPreferences settings = getSharedPreferences( "com.cyrevik.souratealbaqarah.AudioActivity",
                Context.MODE_PRIVATE );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                // Stored by enum name. loadPlaylistMode turns the name back with valueOf, so
                // renaming a ShuffleMode constant makes stored values unreadable.
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                // commit writes before it returns, so the next loadPlaylistMode and the menu check
                // marks see the new mode.
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * The active shuffle state only retints the icon with the theme color. Every other mode resets
     * the icon and uses the accent color.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        // Looked up each time. Before the music controls are inflated it is null and nothing
        // changes.
        ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                default:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * OFF uses the plain icon in the accent color. ONE_TRACK uses the single-track icon and
     * ALL_TRACKS the plain icon, both in the theme color.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            switch ( repeatMode )
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp ) );
                    repeatIndicator.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( ThemeUtils.getAttrColor(
                            Audio30913.this,
                            R.attr.colorPrimary ) );
                    repeatIndicator.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                default:
                    repeatIndicator.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applied to the service, then the local playlist, then stored under REPEAT_MODE, which
     * loadRepeatMode reads back.
     */
    private void setRepeatMode( final Playlist.RepeatMode repeatMode, final String message )
    {
        if ( audioService != null )
        {
            // Unlike shuffle, repeat reaches the service through its own setter, not through a
            // field of the service's playlist.
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        SharedPreferences settings = getSharedPreferences( "com.cyrevik.souratealbaqarah.AudioActivity",
                Context.MODE_PRIVATE );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                // Stored in the same preferences file as the shuffle mode, under its own key, and
                // read back by name through valueOf.
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * The same click listener is passed to two of the chained calls. Both callers handle this by
     * switching on the which argument and treating anything but the positive button as a refusal.
     */
    private void showPermissionDialog( String promptMsg,
                                       DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener )
    {
        // A back press or outside touch goes to cancelListener rather than clickListener, which is
        // why every caller passes both and resets the pending fields in each.
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( promptMsg )
                .setPositiveButton( android.R.string.ok, clickListener )
                .setNegativeButton( android.R.string.cancel, clickListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Pause is shown only while playing and while the service holds this screen's playlist.
     * Exactly one of the two buttons is visible whenever both are found.
     */
    private void updatePlayPauseVisibility( boolean playing )
    {
        // Example: the service reports playing but holds another screen's playlist.
        // shouldShowPause is then false, so play stays visible and pause stays hidden.
        boolean shouldShowPause = playing && isPlaylistActive();

        // The cached button is reused when onCreate has already found it, and otherwise looked up
        // here.
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            if ( shouldShowPause )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            if ( shouldShowPause )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * A null URI never counts as changed. A null lastBadHtml makes every non-null URI count as
     * changed.
     */
    private boolean differsFromLastBadHtml( String uriStr )
    {
        return uriStr != null && !uriStr.equals( lastBadHtml );
    }

    /**
     * The prompt is always shown; callers decide beforehand that the permission is missing. Its
     * positive button opens the system write-settings page for this package, and the answer comes
     * back through onActivityResult with ACTIVITY_REQUEST_WRITE_PERMISSION.
     */
    private void ensureWriteSettingsPermission( final int requestCode, final int trackIndex )
    {
        // Stored before the prompt, because the answer comes back much later through
        // onActivityResult, which reads only these fields.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dlgInterface, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system permission request page
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // ACTION_MANAGE_WRITE_SETTINGS expects a "package:" URI naming the
                                // app whose setting the page shows.
                                writeSettingsIntent.setData( Uri.parse(
                                        "package:com.cyrevik.souratealbaqarah" ) );
                                // onActivityResult ignores resultCode and asks canWriteSettings()
                                // instead, so leaving the page by back still counts if the switch
                                // was turned on.
                                startActivityForResult( writeSettingsIntent,
                                        ACTIVITY_REQUEST_WRITE_PERMISSION );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    /**
     * Hands targetPlaylist to the service but keeps the service on the track it is already
     * playing. If the service holds a playlist that neither matches() the current one nor
     * isSamePlaylist() with the target, the method returns and the service keeps its own playlist.
     * If the service holds no playlist, the target is handed over with no index or state copied.
     */
    private void applyPlaylistToService( Playlist targetPlaylist )
    {
        if ( audioService != null && targetPlaylist != null )
        {
            // The service's playlist is read once, and every comparison below uses this object.
            Playlist activePlaylist = audioService.getPlaylist();
            if ( activePlaylist != null )
            {
                Playlist.prepareComparison();
                // When the service's playlist matches() the current one, the index search is
                // skipped and only the player state is copied before the hand-over.
                if ( !activePlaylist.matches( playlist ) )
                {
                    // The service is playing another playlist: leave it alone
                    if ( !activePlaylist.isSamePlaylist( targetPlaylist ) )
                    {
                        return;
                    }

                    // The service's own index is kept only if the item at that index is still the
                    // one the service is playing. Otherwise the playing item is looked up in the
                    // target, first as an item and then by URI. Example: the service's index is -1
                    // while it plays a track that sits at index 2 of the target. indexOf gives 2,
                    // and the target is positioned there.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if ( trackIndex == -1 ||
                            !AudioItem.areSame( activePlaylist.getItem( trackIndex ),
                                    audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            trackIndex = targetPlaylist.indexOf( currentItem );
                            if ( trackIndex == -1 )
                            {
                                trackIndex = targetPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // A search result of -1, or an index past the end of the target, leaves the
                    // target's own current index unchanged.
                    if ( targetPlaylist.isValidIndex( trackIndex ) )
                    {
                        targetPlaylist.setCurrentIndex( trackIndex );
                    }
                }

                // The target takes the state the service is in, so it carries that state once it
                // becomes the service's playlist.
                targetPlaylist.playerState = audioService.getState();
            }

            // Reached both when the service held no playlist and after the positioning above. Only
            // the early return skips the hand-over.
            audioService.setPlaylist( targetPlaylist );
            // Every place in this class that hands a playlist to the service also resets
            // startPosition to 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queuing behind it.
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                // Created once with empty text and the short duration. Later calls only replace
                // the text and show it again.
                toast = Toast.makeText( this,
                        "",
                        Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * -1 means take the color from the toolbar theme. As an ARGB int, -1 is also 0xFFFFFFFF, so an
     * opaque white color passed in is treated the same way. If the theme attribute is missing, the
     * previous themeColor stays.
     */
    private void applyThemeColors( int newThemeColor )
    {
        if ( newThemeColor == -1 )
        {
            // toolbar_theme is read as a theme attribute. A result of 0 means the current theme
            // does not define it, and themeColor then keeps its value.
            int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                themeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
            }
        }
        else
        {
            // Example: onToolbarSwatchReady(-1, 0xFF202020) sets themeColor to 0xFF202020.
            // accentColor then becomes the toolbar theme's secondary color, or 0xFF202020 when
            // there is no toolbar theme.
            themeColor = newThemeColor;
        }

        accentColor = themeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            // The accent falls back to the theme color unless the toolbar theme supplies a
            // secondary color.
            accentColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ), themeColor );
        }

        // These lookups use local variables; the cached button fields are left as they are.
        ImageView playButton = (ImageView)findViewById( R.id.play );
        if ( playButton != null )
        {
            playButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseButton = (ImageView)findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            pauseButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView trackTitleView = (TextView)findViewById( R.id.track_title );
        if ( trackTitleView != null )
        {
            trackTitleView.setTextColor( themeColor );
        }

        TextView currentTimeView = (TextView)findViewById( R.id.time_current );
        if ( currentTimeView != null )
        {
            currentTimeView.setTextColor( themeColor );
        }

        ImageView prevButton = (ImageView)findViewById( R.id.prev );
        if ( prevButton != null )
        {
            prevButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView nextButton = (ImageView)findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
        }

        // The mode indicators keep the color of the mode they show.
        ImageView shuffleIndicator = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            // The stored mode decides the tint in the same way updateShuffleIndicator does: the
            // theme color only for SHUFFLE.
            shuffleIndicator.setColorFilter( loadPlaylistMode() == Playlist.ShuffleMode.SHUFFLE ? themeColor : accentColor,
                    PorterDuff.Mode.SRC_IN );
        }

        ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            // Any repeat mode other than OFF gets the theme color, matching updateRepeatIndicator.
            repeatIndicator.setColorFilter( loadRepeatMode() != Playlist.RepeatMode.OFF ? themeColor : accentColor,
                    PorterDuff.Mode.SRC_IN );
        }

        TextView totalTimeView = (TextView)findViewById( R.id.time_total );
        if ( totalTimeView != null )
        {
            totalTimeView.setTextColor( themeColor );
        }
    }

    /**
     * Needs mounted external storage. Live streams are refused. A ringtone is refused on a device
     * without a phone, while notification and alarm sounds are still allowed. The result comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound( int itemPosition,
                             final int ringtoneType )
    {
        String externalStorageState = Environment.getExternalStorageState();
        // Checked first, so with no mounted storage nothing else is looked at, not even the
        // playlist.
        if ( Environment.MEDIA_MOUNTED.equals( externalStorageState ) )
        {
            AudioItem item = null;
            if ( playlist != null )
            {
                // An index outside the playlist leaves item null, which leads to the
                // could-not-get-selected-item toast.
                if ( playlist.isValidIndex( itemPosition ) )
                {
                    item = playlist.getItem( itemPosition );
                }

                if ( item != null )
                {
                    // soundTypeName builds the message here, so ringtoneType must be one of the
                    // three RingtoneManager types or it throws.
                    if ( item.type.isLive() )
                    {
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream,
                                        soundTypeName( ringtoneType ) ),
                                Toast.LENGTH_LONG ).show();
                    }
                    else if ( hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE )
                    {
                        // The item travels as a parcelable extra. The same AudioItem type is also
                        // saved with getParcelable and putParcelable in the instance state.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_ITEM", item );
                        // The asset folder is passed with the item so the service can find asset
                        // tracks.
                        intent.putExtra( "com.cyrevik.souratealbaqarah.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                    else
                    {
                        // Example: a device with PHONE_TYPE_NONE asking for TYPE_RINGTONE gets
                        // this toast, while TYPE_ALARM on the same device goes on to the service.
                        Toast.makeText( this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this,
                    getString( R.string.unable_to_set_no_external_storage,
                            soundTypeName( ringtoneType ) ),
                    Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names here. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName( int ringtoneType )
    {
        String name;
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString( R.string.alarm_sound );
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return name;
    }

    private void setTotalTimeText( String text )
    {
        // Cached on first lookup and never reset, unlike the title view and the seek bar.
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackSelected( int position )
    {
        if ( position >= 0 )
        {
            // A row tap starts that row through the same path as the play entries of the context
            // menu.
            playTrackAt( position );

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The local index moves even when nothing can play. Playback needs both an item from the
     * adapter and a connected service.
     */
    private void playTrackAt( int position )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( position );
        }

        AudioItem item = null;
        // recyclerView must already be set. The item is taken from the adapter, which shows the
        // same playlist the index was set on.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if ( adapter != null )
        {
            item = (AudioItem)adapter.getItem( position );
        }

        if ( item != null && audioService != null )
        {
            // The whole playlist is handed over and the row index goes in the intent, so the
            // service picks the track by its index in this playlist.
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            // Autoplay is turned off before the explicit play request, which carries the track
            // index.
            audioService.setAutoStart( false );
            Intent playIntent = new Intent( audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass() );
            playIntent.putExtra( "com.cyrevik.souratealbaqarah.extra.TRACK_INDEX", position );
            startService( playIntent );

            // Clearing the cached title view makes updateSeekBar read the now-playing text again.
            trackTitleView = null;
            // The bind uses the play intent itself when no connection exists yet.
            if ( !serviceBound )
            {
                serviceBindRequested = true;
                // Binding with the play intent also marks a bind as requested, so onStart does not
                // bind again and onStop releases this one.
                bindService( playIntent, serviceConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                // When already bound, the seek bar and buttons are refreshed at once. Otherwise
                // onServiceConnected does it.
                updateSeekBar();
            }
        }
    }

    /**
     * Each entry uses the row index as its item id and the action as its group, which
     * onContextItemSelected relies on. A row with no item still gets the sound and share entries.
     */
    @Override
    public void onCreateTrackMenu( ContextMenu menu, int rowIndex )
    {
        if ( playlist != null )
        {
            // An index outside the playlist adds no entries at all.
            if ( playlist.isValidIndex( rowIndex ) )
            {
                AudioItem item = playlist.getItem( rowIndex );
                if ( item != null )
                {
                    menu.setHeaderTitle( item.title );
                    // Track info is the only entry that needs the item. The other entries act on
                    // the row index when they are chosen.
                    menu.add( CONTEXT_MENU_GROUP_TRACK_INFO,
                            rowIndex,
                            0,
                            R.string.audio_context_menu_track_info );
                }
                else
                {
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }

                if ( ringtoneMenuEnabled )
                {
                    // The ringtone entry is offered only where hasCellularPhone holds.
                    if ( hasCellularPhone() )
                    {
                        menu.add( CONTEXT_MENU_GROUP_RINGTONES, rowIndex, 0, R.string.audio_context_menu_ringtone );
                    }
                }

                if ( notificationMenuEnabled )
                {
                    // Notification and alarm entries are offered on every device, including one
                    // without a phone.
                    menu.add( CONTEXT_MENU_GROUP_NOTIFICATIONS, rowIndex, 0, R.string.audio_context_menu_notification_sound );
                }

                if ( alarmMenuEnabled )
                {
                    menu.add( CONTEXT_MENU_GROUP_ALARMS, rowIndex, 0, R.string.audio_context_menu_alarm_sound );
                }

                if ( shareMenuEnabled )
                {
                    menu.add( CONTEXT_MENU_GROUP_SHARE, rowIndex, 0, R.string.audio_context_menu_share );
                }
            }
        }
    }

    private void setCurrentTimeText( String text )
    {
        if ( currentTimeView == null )
        {
            // Cached on first lookup and never reset. The blinker works on the same field.
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio30913_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        // Entry 0 of this resource array is the parent screen that ParentChecker and Up navigation
        // load by class name.
        String[] array = res.getStringArray( R.array.activity_000_classes );
        return array;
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
     * Only the write-settings page result is handled here. If the permission is now held and a
     * request is pending, the flow goes on to the storage step. That step may set the sound at
     * once or prompt again.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == ACTIVITY_REQUEST_WRITE_PERMISSION )
        {
            if ( canWriteSettings() )
            {
                // Both fields must still hold values. A refusal or cancel in the prompt has
                // already reset them to -1, and nothing is then set.
                if ( pendingPermissionRequest != -1 && pendingTrackIndex != -1 )
                {
                    ensureStoragePermission( pendingPermissionRequest, pendingTrackIndex );
                }
            }
            else
            {
                // Without the permission the flow ends here and no sound is set.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including the one handled above.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Prev and next go to the service only when it holds this playlist. Otherwise they just move
     * the local cursor and redraw the list.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            int id = view.getId();
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    // Play always hands this screen's playlist to the service, so it switches the
                    // service away from another screen's playlist.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent( audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass() );
                    // A missing playlist sends index 0.
                    playIntent.putExtra( "com.cyrevik.souratealbaqarah.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0 );
                    // Player type 0 is the same value that onStart sends with its START intent.
                    playIntent.putExtra( "com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent pauseIntent = new Intent( audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() );
                    // Pause and stop are sent whatever playlist the service holds, unlike prev and
                    // next.
                    startService( pauseIntent );
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( stopIntent );
                }
            }
            else if ( id == R.id.prev )
            {
                if ( isPlaylistActive() )
                {
                    // The service moves its own cursor, and the list is redrawn later by the
                    // STATE_CHANGED broadcast.
                    Intent previousIntent = new Intent( audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( previousIntent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.next )
            {
                if ( isPlaylistActive() )
                {
                    Intent nextIntent = new Intent( audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( nextIntent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // The toggle reads the stored mode, not the playlist's field.
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                // Any stored mode other than SEQUENTIAL switches to SEQUENTIAL, so the toggle has
                // exactly two states.
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Each click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch ( repeatMode )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF,
                                getString( R.string.repeat_is_off ) );
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the track row and the group id carries the action, matching how
     * onCreateTrackMenu adds the entries. An id of -1 skips all handling and goes straight to
     * super.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean processed = false;

        // The row index travels as the item id because onCreateTrackMenu adds every entry with
        // rowIndex as its id.
        int trackIndex = item.getItemId();
        if ( trackIndex != -1 )
        {
            int groupId = item.getGroupId();
            switch ( groupId )
            {
                case CONTEXT_MENU_GROUP_RINGTONES:
                    if ( ringtoneMenuEnabled )
                    {
                        boolean canWrite = true;
                        // Before API 23 there is no separate write-settings permission, so only
                        // the storage step applies.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                        {
                            canWrite = Settings.System.canWrite( this );
                        }

                        if ( canWrite )
                        {
                            // Example: a ringtone choice on row 5 with write access held goes
                            // straight to the storage step with code 1 and index 5. Without write
                            // access, the same pair goes to the settings page first.
                            ensureStoragePermission( 1, trackIndex );
                        }
                        else
                        {
                            ensureWriteSettingsPermission( 1, trackIndex );
                        }
                    }
                    // Marked processed even when the option is disabled, so super never sees these
                    // groups.
                    processed = true;
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATIONS:
                    if ( notificationMenuEnabled )
                    {
                        boolean canWrite = true;
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                        {
                            canWrite = Settings.System.canWrite( this );
                        }

                        if ( canWrite )
                        {
                            ensureStoragePermission( 2, trackIndex );
                        }
                        else
                        {
                            ensureWriteSettingsPermission( 2, trackIndex );
                        }
                    }
                    processed = true;
                    break;

                case CONTEXT_MENU_GROUP_ALARMS:
                    if ( alarmMenuEnabled )
                    {
                        boolean canWrite = true;
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                        {
                            canWrite = Settings.System.canWrite( this );
                        }

                        if ( canWrite )
                        {
                            ensureStoragePermission( 3, trackIndex );
                        }
                        else
                        {
                            ensureWriteSettingsPermission( 3, trackIndex );
                        }
                    }
                    processed = true;
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if ( shareMenuEnabled )
                    {
                        Intent shareIntent = null;
                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem( trackIndex );
                            if ( audioItem != null )
                            {
                                String trackDesc = describeNowPlaying( audioItem );
                                if ( trackDesc.length() == 0 )
                                {
                                    // Used when describeNowPlaying returns nothing, which happens
                                    // when the item has neither a title nor a URI.
                                    trackDesc = getString( R.string.listening_to,
                                            AppNameResolver.getName( this, appNameResId ) );
                                }

                                shareIntent = new Intent( Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT, trackDesc );
                            }
                            else
                            {
                                Toast.makeText( this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG ).show();
                        }

                        if ( shareIntent != null )
                        {
                            // Sent without a chooser, so the system picks or asks for the app that
                            // receives the text.
                            startActivity( shareIntent );
                        }
                    }
                    processed = true;
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null )
                        {
                            audioItem.type.isLive();

                            // Stored before showDialog, because onPrepareDialog reads it to start
                            // the lookup. It is also what onSaveInstanceState keeps if the screen
                            // is recreated mid-lookup.
                            pendingTrackItem = audioItem;
                            showDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                    processed = true;
                    break;

                // Groups 11 to 19 are matched by number. Groups 11 and 12 differ only in the
                // autoplay flag. Live streams and items that are not cacheable are never
                // downloaded.
                case 11: // download and play
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive() )
                        {
                            if ( audioCacheService != null )
                            {
                                // The bound service gets the URI with false and the autoplay flag.
                                // Group 11 passes true, matching the AUTOPLAY extra of the intent
                                // path.
                                audioCacheService.download( audioItem.uri, false, true );
                            }
                            else
                            {
                                // With no bound cache service, the same request goes as an intent
                                // to AudioCacheService. The application context is used so the
                                // request does not depend on this activity.
                                Intent cacheIntent = new Intent(
                                        "com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class );
                                cacheIntent.putExtra( "com.cyrevik.souratealbaqarah.extra.FROM_URI", audioItem.uri );
                                cacheIntent.putExtra( "com.cyrevik.souratealbaqarah.extra.AUTOPLAY", true );
                                startService( cacheIntent );
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    processed = true;
                    break;

                case 12: // download only
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive() )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download( audioItem.uri, false, false );
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.cyrevik.souratealbaqarah.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class );
                                cacheIntent.putExtra( "com.cyrevik.souratealbaqarah.extra.FROM_URI", audioItem.uri );
                                cacheIntent.putExtra( "com.cyrevik.souratealbaqarah.extra.AUTOPLAY", false );
                                startService( cacheIntent );
                            }
                        }
                    }
                    processed = true;
                    break;

                case 13: // cancel download
                    // Cancelling needs a bound cache service; without one the selection is
                    // ignored.
                    if ( playlist != null && audioCacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null )
                        {
                            // Keyed only by URI, so cancelling does not depend on the item's type.
                            audioCacheService.cancelDownload( audioItem.uri );
                        }
                    }
                    processed = true;
                    break;

                case 14: // play
                    // Groups 14 and 15 both start the row through playTrackAt, like a row tap.
                    playTrackAt( trackIndex );
                    processed = true;

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // play cached item
                    playTrackAt( trackIndex );
                    processed = true;

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    if ( audioService != null && playlist != null )
                    {
                        // Pause and stop act only when the service is playing this screen's
                        // playlist and the chosen row is its current track. Rows of a playlist
                        // that is not playing are ignored.
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
                        {
                            // startPosition and autostart are reset here in the same way as where
                            // this screen hands playback to the service.
                            audioService.startPosition = 0;
                            audioService.setAutoStart( false );
                            Intent pauseIntent = new Intent( audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass() );
                            startService( pauseIntent );
                        }
                    }
                    processed = true;
                    break;

                case 17: // stop
                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart( false );
                            Intent stopIntent = new Intent( audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass() );
                            startService( stopIntent );
                        }
                    }
                    processed = true;
                    break;

                case 18: // clear progress
                    if ( audioService != null && playlist != null )
                    {
                        boolean success = false;
                        // For the current track, playback also jumps back to the start. For any
                        // other row, only the saved progress is cleared, and only when the cache
                        // service is bound. The list is redrawn only if something was cleared.
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart( false );
                            // The seek comes before the cache progress reset, so the player and
                            // the stored progress both return to 0.
                            audioService.seekTo( 0 );
                            if ( audioCacheService != null )
                            {
                                // Progress is addressed by the track's URI, taken from the
                                // playlist at the chosen row.
                                audioCacheService.setProgress( playlist.getUri( trackIndex ), 0 );
                            }
                            success = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress( playlist.getUri( trackIndex ), 0 );
                            success = true;
                        }

                        if ( success )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;

                case 19: // remove from cache
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null )
                        {
                            if ( audioCacheService != null )
                            {
                                // The bound service deletes directly, and without it the same URI
                                // goes as a DELETE intent, as with downloads.
                                audioCacheService.deleteFile( audioItem.uri );
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.cyrevik.souratealbaqarah.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class );
                                cacheIntent.putExtra( "com.cyrevik.souratealbaqarah.extra.FROM_URI", audioItem.uri );
                                startService( cacheIntent );
                            }
                        }
                    }
                    processed = true;
                    break;
            }
        }

        if ( !processed )
        {
            // Only entries with an id of -1 or a group not matched above reach super.
            processed = super.onContextItemSelected( item );
        }

        return processed;
    }

    /**
     * The music controls are inflated from the stub before the button lookups below, since the
     * buttons are found only after inflation.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Set before the controls are inflated, since setToolbarTitle only calls setTitle and
        // needs no views.
        setToolbarTitle( R.string.Audio30913_activity_title );

        ViewStub musicStub = (ViewStub)findViewById( R.id.music_controls );
        if ( musicStub != null )
        {
            musicStub.setLayoutResource( R.layout.music_controls );
            // View.NO_ID leaves the inflated root with the id from its own layout.
            musicStub.setInflatedId( View.NO_ID );
            // inflate() removes the stub from the hierarchy and puts the layout's root in its
            // place, so later lookups find the inflated buttons.
            View musicControlsView = musicStub.inflate();
            if ( musicControlsView == null )
            {
                musicStub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
        if ( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = (ImageButton)findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener( this );
        }

        ImageButton repeatIndicator = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            repeatIndicator.setOnClickListener( this );
        }

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        // -1 means the app name resource id has not been resolved yet.
        if ( appNameResId == -1 )
        {
            // Resolved once per instance. The share handlers pass it to AppNameResolver.getName.
            appNameResId = AppNameResolver.getNameResId( this );
        }

        boolean trackInfoPending = false;
        if ( savedInstanceState != null )
        {
            // The saved flags are restored before the playlist load below, because
            // showingTrackInfo and the pending item decide that load's age.
            showingTrackInfo = savedInstanceState.getBoolean( STATE_SHOWING_TRACK_INFO );
            lastBadHtml = savedInstanceState.getString( STATE_LAST_BAD_SHOUTCAST_HTML );
            // A restored item makes onPrepareDialog restart the lookup when the progress dialog is
            // shown again.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable( STATE_GETTING_TRACK_INFO );
            if ( pendingTrackItem != null )
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString( STATE_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( STATE_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( STATE_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( STATE_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( STATE_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( STATE_TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( STATE_TRACK_INFO_SCROLL_Y, 0 );

            statusText = savedInstanceState.getString( STATE_STATUS_TEXT );
            if ( statusText != null )
            {
                // Routed through setTrackTitle, so the view shows the text at once and statusText
                // is stored again for the next save.
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY );
            needRefreshAction = savedInstanceState.getBoolean( STATE_NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( STATE_PLAYLIST_IS_EXPANDABLE );
        }

        refreshPending = false;
        // While the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built directly from the resource arrays. While the manager is busy, its
        // broadcasts deliver the playlist later.
        if ( !Audio30913_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // Worked out again from the arrays even when a value was restored, because the manager
            // is idle and this branch decides the whole load.
            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio30913_track_types,
                    R.array.Audio30913_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // The maximum age is one day, or 0 when a track info dialog was showing or being
                // fetched before recreation.
                long maxAge = ( !showingTrackInfo && !trackInfoPending ) ? DateUtils.DAY_IN_MILLIS : 0;
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // received once onStart has registered the receiver.
                startPlaylistLoad( maxAge );
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                // The same id string as expandPlaylist uses, so both ways of building give the
                // playlist the same id.
                expander.id = "Audio30913/playlist_280817_62321_30913";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks( this,
                        R.array.Audio30913_track_files,
                        R.array.Audio30913_track_titles,
                        R.array.Audio30913_track_descriptions,
                        R.array.Audio30913_track_types );
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = loadPlaylistMode();
                tracksExpander.repeatMode = loadRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                // build() gives the finished playlist, which refreshTrackList then puts into the
                // adapter.
                playlist = tracksExpander.build();

                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start the expandable flag is worked out here. After recreation, the
            // restored value is kept.
            if ( savedInstanceState == null )
            {
                // needRefreshAction follows the flag here. After recreation both keep their
                // restored values.
                playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio30913_track_types,
                        R.array.Audio30913_track_files );
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress again after recreation.
            if ( Audio30913_PlaylistManager.isExpanding( this ) )
            {
                // Reaches the progress view only once the menu exists. Until then
                // showRefreshAction sets startProgressWhenReady.
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdManager.setupAds( this, adLayout );

        WindowManager wm = (WindowManager)getSystemService( WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if ( display != null )
        {
            displayRotation = display.getRotation();
        }

        // Colors are applied last so the inflated controls can be found.
        applyThemeColors( -1 );
    }

    /**
     * The two dialogs are created once through showDialog and filled in each time by
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dlg;
        switch ( id )
        {
            case DIALOG_GETTING_TRACK_INFO:
                // showDialog creates this once and removeDialog discards it, so each lookup after
                // a removal gets a fresh progress dialog.
                ProgressDialog gettingTrackInfoDlg = new ProgressDialog( this );
                dlg = gettingTrackInfoDlg;

                gettingTrackInfoDlg.setMessage( getString( R.string.getting_track_info ) );
                // Indeterminate, because the lookup reports no progress, only its end.
                gettingTrackInfoDlg.setIndeterminate( true );
                gettingTrackInfoDlg.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling the progress dialog cancels the running lookup, so a late
                        // result cannot open the info dialog.
                        if ( trackInfoTask != null )
                        {
                            // Only a running task is cancelled. With no task stored, cancelling
                            // the dialog leaves the pending item and the dialog to the normal
                            // paths.
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                } );
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from( this );
                // Inflated without a parent, because the dialog supplies its own container. The
                // reference is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                dlg = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Both closing paths clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();

                break;

            default:
                // Any other id goes to the platform, which returns null for ids it does not know.
                dlg = super.onCreateDialog( id );
                break;
        }

        return dlg;
    }

    /**
     * The refresh item stays in the menu only when needRefreshAction is set. A progress request
     * made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // With the flag off the item is removed from the menu, so onOptionsItemSelected never sees
        // R.id.share.
        if ( shareActionEnabled )
        {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( shareMenuItem != null )
                {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction )
        {
            // Kept so that showRefreshAction and hideRefreshAction can swap its action view after
            // the menu is built.
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            // The field is nulled together with the removal, so later progress requests are only
            // remembered in startProgressWhenReady.
            menu.removeItem( R.id.refresh );
        }

        // The three-argument overload of the parent class finishes the menu.
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Unbinding and unregistering happen in onStop. This method only ends a pending info lookup
     * and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A lookup still running is cancelled, so its result cannot reach a destroyed screen.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean processed = false;

        int itemId = item.getItemId();
        switch ( itemId )
        {
            case R.id.share:
            {
                String nowPlaying = "";
                // The share text comes from the service's now-playing text when a track is loaded,
                // skipping the "no track" placeholder. Otherwise it comes from this playlist's
                // current item, and as a last resort from the app name.
                if ( audioService != null && audioService.hasTrack() )
                {
                    // Example: now-playing text "Song" on an item that showsUri gives the
                    // listening_to text for "Song", then one space, then the item's URI.
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ( nowPlayingText != null && nowPlayingText.length() > 0
                         && !nowPlayingText.equals( getString( R.string.no_track ) ) )
                    {
                        nowPlaying = getString( R.string.listening_to, nowPlayingText );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null )
                    {
                        boolean showsUri = audioItem.showsUri();
                        // Remote items also share their URI after the text.
                        if ( showsUri )
                        {
                            if ( nowPlaying.length() > 0 )
                            {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    // Used only when the service has no track loaded. A current index of -1 skips
                    // straight to the app-name fallback.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = describeNowPlaying( audioItem );
                }

                if ( nowPlaying.length() == 0 )
                {
                    nowPlaying = getString( R.string.listening_to,
                            AppNameResolver.getName( this, appNameResId ) );
                }

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                // Always sent, because the fallback above guarantees a non-empty text.
                startActivity( shareIntent );

                processed = true;
                break;
            }

            case R.id.stop:
                if ( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    // Stop goes to the service whatever playlist it holds, matching the stop
                    // button.
                    startService( stopIntent );
                }
                processed = true;
                break;

            case R.id.refresh:
            {
                // The list position is saved before the playlist is replaced by the expansion.
                savePlaybackPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            }

            // processed stays false for the shuffle items, so super.onOptionsItemSelected also
            // sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist exists; otherwise super
                // decides.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                // This item only reports that there is no current track. It does not scroll the
                // list.
                Toast.makeText( this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG ).show();
                processed = true;
                break;
        }

        if ( !processed )
        {
            processed = super.onOptionsItemSelected( item );
        }

        return processed;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause, so the list row, player state and current track are stored even if
        // the process is killed afterwards.
        savePlaybackPosition();
        retainedInstance = false;
    }

    /**
     * For the info dialog, each row group (heading, line, text) is shown only when its value is
     * non-empty. For the progress dialog, the matching lookup is started.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dlg )
    {
        super.onPrepareDialog( id, dlg );

        if ( id == DIALOG_TRACK_INFO )
        {
            // The views are filled only while showingTrackInfo is set. Otherwise they keep what
            // the last preparation wrote.
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null )
                {
                    // A missing title shows the track_has_no_title text rather than hiding the
                    // row, so the title row is always filled.
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                    {
                        titleText.setText( trackInfoTitle );
                    }
                    else
                    {
                        titleText.setText( getString( R.string.track_has_no_title ) );
                    }
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
                // Example: artist "A" with an empty album shows the artist heading, line and text,
                // and hides all three album views.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.VISIBLE );
                    }

                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.VISIBLE );
                    }

                    if ( artistText != null )
                    {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.GONE );
                    }

                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.GONE );
                    }

                    if ( artistText != null )
                    {
                        artistText.setVisibility( View.GONE );
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.VISIBLE );
                    }

                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.VISIBLE );
                    }

                    if ( albumText != null )
                    {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.GONE );
                    }

                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.GONE );
                    }

                    if ( albumText != null )
                    {
                        albumText.setVisibility( View.GONE );
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.VISIBLE );
                    }

                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.VISIBLE );
                    }

                    if ( yearText != null )
                    {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.GONE );
                    }

                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.GONE );
                    }

                    if ( yearText != null )
                    {
                        yearText.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                // The status block is filled only by showTrackInfo for stream details. Every other
                // path blanks it, so its rows hide.
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }

                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }

                    if ( shoutcastText != null )
                    {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.GONE );
                    }

                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.GONE );
                    }

                    if ( shoutcastText != null )
                    {
                        shoutcastText.setVisibility( View.GONE );
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                final TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
                // The scroll position is applied only in this branch, so a dialog without a
                // description opens wherever its scroll view already is.
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }

                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }

                    if ( descriptionText != null )
                    {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null )
                        {
                            // The scroll is posted so it runs after the description text has been
                            // laid out.
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // trackInfoScrollY is read when the post runs, so the value
                                    // restored in onCreate or reset by showTrackInfo is the one
                                    // applied.
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.GONE );
                    }

                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.GONE );
                    }

                    if ( descriptionText != null )
                    {
                        descriptionText.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == DIALOG_GETTING_TRACK_INFO )
        {
            // Filled by the track-info menu entry or restored from saved state. A null here means
            // there is nothing to look up.
            final AudioItem item = pendingTrackItem;
            if ( item != null )
            {
                // For a live stream, stream details are fetched only when its URI differs from
                // lastBadHtml. Otherwise the dialog opens at once with no stream details.
                if ( item.type.isLive() )
                {
                    if ( differsFromLastBadHtml( item.uri ) )
                    {
                        pendingTrackItem = item;

                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask( new TrackLoadListener( this, item ) );
                        // Stored before execute, so cancelling the progress dialog can reach the
                        // task even before it finishes.
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute( new String[]{ item.uri } );
                    }
                    else
                    {
                        // TrackInfo2.empty() makes showTrackInfo skip the stream rows, so the
                        // dialog opens with only the item's title and description.
                        showTrackInfo( item, TrackInfo2.empty() );
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    // This screen's four track-info helpers finish every path: TrackLoadListener
                    // above, TrackInfoListener, TrackInfoRunnable and TrackInfoErrorRunnable.
                    final TrackInfoListener listener = new TrackInfoListener( this, item );
                    // Items outside the app's assets are read by a remote loader. Assets are
                    // opened from the playlist's asset folder, which requires playlist to be
                    // non-null here.
                    if ( !item.isAsset() )
                    {
                        // Stored before execute, like the fetch task above, so a cancel can reach
                        // it.
                        RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader( listener );
                        trackInfoTask = remoteLoader;
                        remoteLoader.execute( new String[]{ item.uri } );
                    }
                    else
                    {
                        AssetInfoTask assetTask = new AssetInfoTask( listener );
                        trackInfoTask = assetTask;
                        try
                        {
                            String trackUri = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: asset folder "audio" and URI "a.mp3" give "audio/a.mp3". An
                            // empty folder leaves the URI unchanged.
                            if ( assetFolder != null && !"".equals( assetFolder ) )
                            {
                                trackUri = assetFolder + "/" + trackUri;
                            }

                            // openFd works only for an asset stored uncompressed. A compressed or
                            // missing asset throws an IOException, which the catch below handles.
                            AssetFileDescriptor afd = getAssets().openFd( trackUri );
                            assetTask.execute( new AssetFileDescriptor[]{ afd } );
                        }
                        catch ( IOException e )
                        {
                            e.printStackTrace();

                            // The task never started, so its record and the pending item are
                            // dropped before the fallback runnable is posted.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null )
                            {
                                // Posted rather than run directly, so the dialogs are not changed
                                // from inside this prepare call.
                                handler.post( new TrackInfoRunnable( this, item ) );
                            }
                        }
                    }
                }
            }
            else
            {
                // No item to look up, for example after a recreation without one. The removal and
                // its toast are posted so they run after this prepare call returns.
                if ( handler != null )
                {
                    // With no handler nothing is posted and the progress dialog stays until
                    // cancelled.
                    handler.post( new TrackInfoErrorRunnable( this ) );
                }
            }
        }
    }

    /**
     * The track-info helpers' first step: the lookup is over.
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    /**
     * The track-info helpers' second step: a fresh info dialog starts at its top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The track-info helpers' third step: no item is waiting for its info any more.
     */
    void clearPendingTrackInfoItem()
    {
        pendingTrackItem = null;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
        if ( menuItem != null )
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null )
            {
                int shuffleModeId;
                // The check marks follow the stored preferences, the same source used by the
                // toggles and indicators.
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    shuffleModeId = R.id.shuffle_mode_off;
                }
                else
                {
                    shuffleModeId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleMenuItem = subMenu.findItem( shuffleModeId );
                if ( shuffleMenuItem != null )
                {
                    shuffleMenuItem.setChecked( true );
                }
            }
        }

        menuItem = menu.findItem( R.id.repeat_mode );
        if ( menuItem != null )
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null )
            {
                int repeatModeId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch ( repeatMode )
                {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        // A mode with no menu entry of its own is shown as off.
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMenuItem = subMenu.findItem( repeatModeId );
                if ( repeatMenuItem != null )
                {
                    repeatMenuItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * The track index comes from pendingTrackIndex, not from the callback arguments. An
     * empty grantResults array counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
            {
                // Example: code 1 granted with pendingTrackIndex 4 sets row 4 as the ringtone. A
                // refusal only clears the fields below.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }

            case 2:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }

            case 3:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            }

            default:
                // Codes outside 1 to 3 belong to the platform or the base class and are passed on
                // unchanged.
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        // Cleared for every request code, including codes passed on to super, so a stale track
        // index is never reused.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed here. An EXPANDED status expands again, and a SAVED
     * status reloads with a 24-hour age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Audio30913_PlaylistManager.getStatus( this );
            // Any other status does nothing here, so the playlist shown before the restart stays.
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                startPlaylistLoad( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured only while the info dialog is showing. Otherwise the key is
     * absent and restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if ( pendingTrackItem != null )
        {
            // A pending lookup item is saved so the lookup restarts after recreation.
            outState.putParcelable( STATE_GETTING_TRACK_INFO, pendingTrackItem );
        }

        // Saved even when null. putString accepts null, and getString then returns null on
        // restore, so the field is restored exactly.
        outState.putString( STATE_LAST_BAD_SHOUTCAST_HTML, lastBadHtml );
        outState.putBoolean( STATE_SHOWING_TRACK_INFO, showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollViewObj = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollViewObj != null )
            {
                // Read from the live view rather than the field, so the restored dialog returns to
                // where the user had scrolled.
                trackInfoScrollY = scrollViewObj.getScrollY();
                outState.putInt( STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }

        outState.putString( STATE_TRACK_INFO_TITLE, trackInfoTitle );
        outState.putString( STATE_TRACK_INFO_ALBUM, trackInfoAlbum );
        outState.putString( STATE_TRACK_INFO_ARTIST, trackInfoArtist );
        outState.putString( STATE_TRACK_INFO_YEAR, trackInfoYear );
        outState.putString( STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        outState.putString( STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription );

        outState.putBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady );
        outState.putBoolean( STATE_NEED_REFRESH_ACTION, needRefreshAction );
        outState.putBoolean( STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable );

        // Restored in onCreate through setTrackTitle, so the title text survives recreation.
        outState.putString( STATE_STATUS_TEXT, statusText );
    }

    /**
     * A bind is started only once per visible period. serviceBindRequested stops a second bind
     * before onServiceConnected arrives, and onStop resets both flags.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !serviceBindRequested )
        {
            // Set before bindService, so a second onStart arriving before the connection does not
            // bind twice.
            serviceBindRequested = true;

            Intent autostartIntent = new Intent( "com.cyrevik.souratealbaqarah.audio.action.START",
                    null,
                    this,
                    AudioService.class );
            // Player type 0 is the same value the play button sends.
            autostartIntent.putExtra( "com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0 );
            // A bind with BIND_AUTO_CREATE creates the service if needed. The START action in the
            // intent is not delivered to the service by a bind, only by startService.
            bindService( autostartIntent, serviceConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so registrations stay paired across start and stop.
        if ( audioServiceReceiver == null )
        {
            IntentFilter audioFilter = new IntentFilter( "com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED" );
            audioFilter.addAction( "com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioFilter.addAction( "com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED" );
            audioFilter.addAction( "com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED" );
            audioFilter.addAction( "com.cyrevik.souratealbaqarah.broadcast.ERROR" );
            // A filter may list more categories than an intent carries, so broadcasts sent without
            // any category still match.
            audioFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                registerReceiver( audioServiceReceiver, audioFilter );
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter ringtoneFilter = new IntentFilter( "com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                registerReceiver( setRingtoneReceiver, ringtoneFilter );
            }
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter playlistFilter = new IntentFilter( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistFilter.addAction( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistFilter.addAction( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistFilter.addAction( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.ERROR" );
            playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                // Unregistered in onStop, so manager results that arrive while the screen is
                // stopped are missed. onRestart then asks for the playlist again.
                registerReceiver( playlistManagerReceiver, playlistFilter );
            }
        }

        // The service may not be connected yet. In that case the seek bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * The playlist is saved only when the manager is neither saving nor expanding, so two writes
     * of the same file do not overlap.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable )
        {
            if ( !Audio30913_PlaylistManager.isSavingOrExpanding( this ) )
            {
                savePlaylist();
            }
        }

        if ( cacheStatusTask != null )
        {
            // Cancelling makes the task's loop and onPostExecute stop before they touch the list.
            cacheStatusTask.cancel( true );
            cacheStatusTask = null;
        }

        // The state broadcasts that stop the blink end here; onServiceConnected starts it again.
        if ( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }

        // Unbinding also clears serviceBindRequested, so the next onStart binds again. A bind
        // still pending, or one whose service went away, is released too.
        if ( serviceBound || serviceBindRequested )
        {
            // The connection object is the one bindService used in onStart or playTrackAt, which
            // is what unbindService requires.
            unbindService( serviceConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }

        if ( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next updateSeekBar and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        // Ends any refresh progress and clears startProgressWhenReady, so a menu built after the
        // restart shows no spinner until a new expansion asks for one.
        hideRefreshAction();
    }

    /**
     * An opaque white background (0xFFFFFFFF) is not applied to the controls. The title color is
     * still passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady( int bgColor, int titleColor )
    {
        if ( bgColor != 0xFFFFFFFF )
        {
            // Example: AndromoActivity passes -1 for both, which equals 0xFFFFFFFF, so the
            // background is skipped and applyThemeColors takes the toolbar theme's text color.
            toolbarColor = bgColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById( R.id.music_controls );
            if ( musicControlsLayout != null )
            {
                musicControlsLayout.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( titleColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // audio_main must contain R.id.recycler, which onCreate uses without a null check, and
        // R.id.toolbar for the base class's action bar.
        setContentView( R.layout.audio_main );
    }

    /**
     * These keys are shared by onSaveInstanceState and onCreate. A change on one side only loses
     * that value on restore.
     */
    private static final String STATE_GETTING_TRACK_INFO     = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE       = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM       = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST      = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR        = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y  = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_SHOUTCAST_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The group ids must match the cases in onContextItemSelected. Groups 11 to 19 are written
     * there as plain numbers.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONES = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATIONS = 2;
    private static final int CONTEXT_MENU_GROUP_ALARMS = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Passed to showDialog and removeDialog, and checked in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings page, checked in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_WRITE_PERMISSION = 50;

    /**
     * -1 until onCreate resolves it through AppNameResolver. It is passed to getName for the share
     * fallbacks.
     */
    int appNameResId = -1;

    /**
     * The stored name defaults to OFF. A stored name that is not a RepeatMode constant makes
     * valueOf throw. The fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences( "com.cyrevik.souratealbaqarah.AudioActivity",
                Context.MODE_PRIVATE );
        if ( settings != null )
        {
            String modeStr = settings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            // Example: a stored "ALL_TRACKS" returns ALL_TRACKS. With nothing stored, the default
            // "OFF" returns OFF.
            repeatMode = Playlist.RepeatMode.valueOf( modeStr );
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rules as loadRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences( "com.cyrevik.souratealbaqarah.AudioActivity",
                Context.MODE_PRIVATE );
        if ( settings != null )
        {
            String modeStr = settings.getString( "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name() );
            // Example: with nothing stored, "SEQUENTIAL" is read and SEQUENTIAL returned, so a
            // fresh install starts unshuffled.
            shuffleMode = Playlist.ShuffleMode.valueOf( modeStr );
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in this activity's own preferences. NO_POSITION, which
     * occurs with an empty list or no fully visible row, is stored as 0.
     */
    private void savePlaybackPosition()
    {
        if ( layoutManager != null )
        {
            // Only a fully visible row counts. A row cut off at the top is skipped in favour of
            // the next one.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listPosition == RecyclerView.NO_POSITION )
            {
                listPosition = 0;
            }

            // getPreferences is the activity's own file, separate from the shared file that holds
            // the modes.
            SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
            if ( settings != null )
            {
                SharedPreferences.Editor editor = settings.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", listPosition );
                    if ( playlist != null )
                    {
                        // The player state and current track are stored only when a playlist
                        // exists.
                        editor.putString( "playerState", playlist.playerState.name() );
                        // Written under playerState and currentTrack beside listIndex. Of these,
                        // refreshTrackList reads back only listIndex.
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once. Later calls only swap its playlist, so the list keeps its
     * position and listeners.
     */
    private void refreshTrackList()
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                // The adapter gets this activity as context and as both listeners, plus this
                // screen's row layout.
                recyclerView.setAdapter( new AudioListAdapter( this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio30913 ) );
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.setPlaylist( playlist );
                }
            }

            SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
            if ( settings != null )
            {
                // Restores the row saved by savePlaybackPosition. The index is read from this
                // activity's own preferences, which are not the same store as the shared mode
                // settings.
                int listPosition = settings.getInt( "listIndex", 0 );
                if ( layoutManager != null )
                {
                    // Example: a saved listIndex of 7 scrolls row 7 into view. With nothing saved
                    // the list starts at row 0.
                    layoutManager.scrollToPosition( listPosition );
                }
            }

            if ( refreshPending )
            {
                if ( playlist != null && audioService != null )
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    // && binds tighter than ||, so this reads: stopped, or paused on a different
                    // playlist. Example: paused on this same playlist, so nothing starts. Stopped
                    // on any playlist, so track 0 starts.
                    if ( audioService.isStopped() ||
                            audioService.isPaused() && !isSamePlaylist )
                    {
                        // playTrackAt also hands this playlist to the service, so track 0 of this
                        // list plays.
                        playTrackAt( 0 );
                    }
                    // refreshPending is cleared only once both a playlist and a service are
                    // present. Otherwise it waits for onServiceConnected.
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * The playlist handed to the manager carries only the id, modes and owner. The tracks come
     * from the resource ids in the intent, and the manager saves the result to the same file that
     * startPlaylistLoad reads.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio30913_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.id = "Audio30913/playlist_280817_62321_30913";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell playlist goes to the manager through a static setter before the intent starts,
        // so the manager finds it when the EXPAND request arrives.
        Audio30913_PlaylistManager.setCurrentPlaylist( expander.build() );

        playlistIntent.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio30913_track_files );
        playlistIntent.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio30913_track_titles );
        playlistIntent.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio30913_track_descriptions );
        playlistIntent.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio30913_track_types );
        playlistIntent.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME",
                "Audio30913_playlist.json" );
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch does
        // not call savePlaylist.
        playlistIntent.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( playlistIntent );

        // The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshAction();
    }

    private boolean isPlaylistActive()
    {
        // True only when the service's playlist isSamePlaylist as this one. It gates the buttons,
        // seeking, the broadcasts and the pause blink.
        boolean active = false;
        if ( audioService != null && playlist != null )
        {
            Playlist activePlaylist = audioService.getPlaylist();
            if ( playlist.isSamePlaylist( activePlaylist ) )
            {
                active = true;
            }
        }

        return active;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            canWrite = Settings.System.canWrite( this );
        }

        return canWrite;
    }

    /**
     * When no telephony manager is returned, the device is treated as having a phone.
     */
    private boolean hasCellularPhone()
    {
        boolean present = false;

        TelephonyManager tm = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        if ( tm == null )
        {
            present = true;
        }
        else
        {
            int phoneType = tm.getPhoneType();
            // Example: a Wi-Fi-only tablet reports PHONE_TYPE_NONE, so the ringtone entry is
            // hidden and ringtone requests are refused.
            present = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return present;
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * applies it later.
     */
    private void showRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            // The indeterminate progress layout replaces the item's icon as its action view while
            // an expansion runs.
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            // A null action view brings back the plain refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, (View) null );
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call. It is enabled only while the service holds
     * this playlist, and its maximum is the track duration in the same units as the position.
     */
    private void updateSeekBar()
    {
        // Looked up again on every call, because onStop nulls the field and the receivers use it
        // in between.
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService != null && isPlaylistActive() )
            {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() )
                {
                    // The maximum is the service's duration, so progress values and seeks use the
                    // service's own units.
                    seekBar.setMax( audioService.getDuration() );

                    if ( trackTitleView == null )
                    {
                        // Only when the cached title view was dropped, in onStop or playTrackAt,
                        // is the title read from the service again.
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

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
                    // A duration of -1 is shown as 0:00.
                    if ( duration != -1 )
                    {
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    }
                    else
                    {
                        setTotalTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // Each call installs a new listener that replaces the previous one, so repeated
                // calls do not stack seeks.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar,
                                                   int progress,
                                                   boolean fromUser )
                    {
                        // Only user drags seek the service, and only while this playlist is the
                        // one playing. Programmatic progress updates do not seek.
                        if ( fromUser )
                        {
                            if ( audioService != null )
                            {
                                if ( isPlaylistActive() )
                                {
                                    // The time text updates during a drag even when the seek
                                    // itself is skipped.
                                    audioService.seekTo( progress );
                                }
                                setCurrentTimeText( TimeFormatter.format( progress ) );
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                // The buttons are updated only when the service holds this playlist. In the other
                // branch they keep their state.
                updatePlayPauseVisibility( audioService.isPlaying() );
            }
            else
            {
                // Disabled whenever the service is missing or holds another playlist, so the user
                // cannot drag it.
                seekBar.setEnabled( false );
            }
        }
    }

    private void setTrackTitle( String trackTitle )
    {
        // statusText is saved with the instance state and shown again on recreation.
        this.statusText = trackTitle;

        if ( trackTitleView == null )
        {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText( trackTitle );
        }
    }


    /**
     * The playlist is handed to the manager before the service starts, so the save request finds
     * it.
     */
    private void savePlaylist()
    {
        // Names the same file that startPlaylistLoad reads and expandPlaylist writes.
        Intent savePlaylistIntent = new Intent( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.action.SAVE",
                null,
                this,
                Audio30913_PlaylistManager.class );

        savePlaylistIntent.putExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME",
                "Audio30913_playlist.json" );

        Audio30913_PlaylistManager.setCurrentPlaylist( playlist );
        startService( savePlaylistIntent );
    }

    /**
     * Runs once the bind requested in onStart or playTrackAt completes. The service reference
     * comes from the binder, and until then audioService is null.
     */
    private ServiceConnection serviceConnection       = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className,
                                        IBinder service )
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service, which is how this screen reaches the
            // service's methods directly.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A paused service that holds this playlist starts the blink at once, as a Paused
            // broadcast would.
            if ( isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if ( blinker != null )
                {
                    blinker.start();
                }
            }

            // Runs only with both a local playlist and the service. Otherwise the playlist
            // broadcasts do this hand-over later.
            if ( playlist != null && audioService != null )
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ( audioPlaylist != null && audioPlaylist.size() != 0 )
                {
                    // When the service already holds this playlist, its instance is adopted. Both
                    // sides then share one object, which setShuffleMode detects through
                    // hasSameOrder.
                    if ( playlist.isSamePlaylist( audioPlaylist ) )
                    {
                        playlist = audioPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoStart( false );
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( audioPlaylist );
                        }
                    }
                }
                else
                {
                    // A service with no playlist, or an empty one, is given this screen's playlist
                    // without being told to play.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoStart( false );
                }

                // A refresh that arrived before the service was bound starts track 0 now.
                if ( refreshPending )
                {
                    playTrackAt( 0 );
                    refreshPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service's modes.
            Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
            updateShuffleIndicator( shuffleMode );

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator( repeatMode );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            // Only the flag changes. audioService keeps its last value until onDestroy, and onStop
            // still unbinds because serviceBindRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * After connecting, the cache service is pointed at this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection  = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className,
                                        IBinder service )
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectAudio( "Audio30913_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            cacheBound = false;
            cacheItemLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }

    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist. A screen
     * showing a different playlist keeps its controls unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( isPlaylistActive() )
            {
                // The state extra must hold a PlaybackState name. valueOf throws for any other
                // text.
                if ( "com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String stateStr = intent.getStringExtra( "com.cyrevik.souratealbaqarah.extra.STATE" );
                    intent.getIntExtra( "com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE", 0 );
                    // The state arrives as the name of a PlaybackState constant and is turned back
                    // into the enum here.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateStr );

                    switch ( state )
                    {
                        case Stopped:
                        {
                            if ( seekBar == null )
                            {
                                seekBar = (SeekBar)findViewById( R.id.seekbar );
                            }
                            if ( seekBar != null )
                            {
                                // The bar is reset after the lookup above, so a stop also clears a
                                // bar that onStop had dropped.
                                seekBar.setProgress( 0 );
                            }

                            setCurrentTimeText( "0:00" );
                            updatePlayPauseVisibility( false );

                            if ( blinker != null && currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            // Blanks the title after a stop, but leaves the "no track" text in
                            // place.
                            if ( statusText != null &&
                                    !statusText.equals( getString( R.string.no_track ) ) )
                            {
                                setTrackTitle( "" );
                            }
                            break;
                        }

                        case Preparing:
                        {
                            if ( audioService != null )
                            {
                                // Preparing already shows the pause button and resets the time,
                                // before playback itself starts.
                                setTrackTitle( audioService.getNowPlayingText() );
                            }
                            updatePlayPauseVisibility( true );

                            if ( blinker != null && currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            break;
                        }

                        case Playing:
                        {
                            // updateSeekBar sets the maximum and restarts the one-second progress
                            // chain, since the service now reports playing.
                            updateSeekBar();

                            updatePlayPauseVisibility( true );
                            if ( blinker != null && currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            break;
                        }

                        // Paused keeps the current position on screen and makes the time text
                        // blink. Any other state stops the blinking.
                        case Paused:
                            updatePlayPauseVisibility( false );
                            if ( blinker != null )
                            {
                                // The time text is left as it is, and only its visibility starts
                                // toggling.
                                blinker.start();
                            }
                            break;
                    }

                    // Redrawn after every state change so each row can show whether it is playing.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        // Runs for every state, including one not handled in the switch above.
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    if ( seekBar != null )
                    {
                        // Example: SEEK_POSITION 65000 moves the thumb there and formats the time
                        // text through TimeFormatter. A missing extra gives 0.
                        int seekPos = intent.getIntExtra( "com.cyrevik.souratealbaqarah.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( seekPos );
                        setCurrentTimeText( TimeFormatter.format( seekPos ) );
                    }
                }
                else if ( "com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    String nowPlayingText = intent.getStringExtra( "com.cyrevik.souratealbaqarah.extra.NOW_PLAYING_TEXT" );
                    // An empty text is shown as "no track". A non-empty text that arrives while
                    // the service is stopped blanks the title, unless it already shows "no track".
                    if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                    {
                        nowPlayingText = getString( R.string.no_track );
                    }
                    else if ( audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        nowPlayingText = "";
                    }

                    setTrackTitle( nowPlayingText );
                }
                else if ( "com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED".equals( action ) )
                {
                }
                else if ( "com.cyrevik.souratealbaqarah.broadcast.ERROR".equals( action ) )
                {
                    String errorMsg = intent.getStringExtra( "com.cyrevik.souratealbaqarah.extra.ERROR_MESSAGE" );
                    if ( errorMsg != null )
                    {
                        // The error text replaces the title and is kept in statusText, so it comes
                        // back after recreation.
                        setTrackTitle( errorMsg );
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.cyrevik.souratealbaqarah.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.cyrevik.souratealbaqarah.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Worked out before playlist is replaced, so it compares the service's playlist
                // with the one this screen held until now. A service that holds no playlist counts
                // as the same, so it is handed the loaded one below. The flag is only true when
                // audioService is non-null.
                boolean isSamePlaylist = audioService != null
                        && ( audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist( playlist ) );

                // Repeat and shuffle are read from the stored preferences and override whatever
                // the loaded playlist carried, so a reload never changes the modes the user
                // picked.
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldPlaylistMode = loadPlaylistMode();

                // Taken from the manager's static holder, not from the intent, so the manager must
                // set it before broadcasting.
                Playlist loadedPlaylist = Audio30913_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    // The reference is replaced outright. The adapter and the service get the new
                    // object below.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistMode;
                    // The service is positioned and handed the playlist before the list is
                    // redrawn, so rows that show playback state read the service's current state.
                    applyPlaylistToService( playlist );

                    refreshTrackList();
                    updateShuffleIndicator( loadPlaylistMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    // The freshly loaded playlist is written back through the manager. The
                    // expanded branch below does not do this, because expandPlaylist already asks
                    // the manager to save after expanding.
                    savePlaylist();

                    if ( isSamePlaylist )
                    {
                        // When the service held the old playlist or none, it gets the new object.
                        // applyPlaylistToService above may already have handed it over.
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // Matches onServiceConnected, so a paused service keeps blinking after a
                    // reload.
                    if ( audioService != null && isPlaylistActive() )
                    {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused )
                        {
                            if ( blinker != null )
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                // That ends in a PLAYLIST_EXPANDED broadcast or an ERROR broadcast.
                expandPlaylist();
            }
            else if ( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean isSamePlaylist = audioService != null
                        && ( audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist( playlist ) );

                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldPlaylistMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio30913_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistMode;
                    // Positions the service on the track it is playing within the expanded list,
                    // as in the loaded branch.
                    applyPlaylistToService( playlist );

                    refreshTrackList();
                    updateShuffleIndicator( loadPlaylistMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    if ( isSamePlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                // Hidden whether or not a playlist came back, so the refresh progress ends with
                // every expansion result.
                hideRefreshAction();
            }
            else if ( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.cyrevik.souratealbaqarah.Audio30913.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String statusStr = intent.getStringExtra( "com.cyrevik.souratealbaqarah.PlaylistManager.extra.STATUS" );
                if ( statusStr != null )
                {
                    // valueOf needs the status extra to name a PlaylistStatus constant exactly, or
                    // it throws.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
                    // Only a failed expansion stops the refresh progress. Other error statuses
                    // leave the menu unchanged.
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

    /**
     * Walks the playlist off the main thread and brings each cache entry in line with the playback
     * state. It returns whether any entry changed, and the list is redrawn only in that case.
     */
    final class CacheStatusTask extends AsyncTask
    {

        Audio30913 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground( Object... notUsed )
        {
            boolean changes = false;
            if ( activity.playlist != null && activity.audioCacheService != null )
            {
                // Both connectivity checks are taken once per walk, so every entry is judged
                // against the same state.
                boolean hasWifiInternet = ConnectivityChecker.isOnWifi();
                boolean hasInternet = ConnectivityChecker.isConnected();
                if ( activity.audioService != null )
                {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // When another playlist is active, the empty item stands in for the
                    // now-playing item. isNowPlayingItem is only acted on together with
                    // isSamePlaylist.
                    AudioItem nowPlayingAudioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // Checking isCancelled on every pass lets onStop end the walk early.
                    for ( int index = 0; index < trackCount && !isCancelled(); ++index )
                    {
                        AudioItem item = activity.playlist.getItem( index );
                        if ( item != null )
                        {
                            String trackUri = item.uri;
                            // With another playlist active this compares against the empty item,
                            // and that result is only used together with isSamePlaylist.
                            boolean isNowPlayingItem = item.isSameTrack( nowPlayingAudioItem );

                            if ( activity.audioCacheService.contains( trackUri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( trackUri );
                                if ( cacheItem.saved )
                                {
                                    boolean inCache = hasWifiInternet && activity.audioCacheService != null && trackUri != null && trackUri.length() > 0 && ( new File( activity.audioCacheService.getPath( trackUri ) ) ).exists();

                                    if ( !inCache )
                                    {
                                        activity.audioCacheService.setSaved( trackUri, false );
                                        changes = true;
                                    }
                                }

                                CacheItem.CacheState trackState = cacheItem.state;
                                // Queued entries are restarted only when there is an internet
                                // connection. Live streams and items that are not cacheable stay
                                // queued.
                                if ( hasInternet && trackState == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isDownloadable() && !item.type.isLive() )
                                    {
                                        activity.audioCacheService.download( item.uri, false, false );
                                    }
                                }
                                else if ( trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING )
                                {
                                    // Example: entry 3 marked PLAYING while the service plays
                                    // entry 5 of this list is set to STOPPED. Entry 5 is then set
                                    // from the service below.
                                    if ( !isSamePlaylist || !isNowPlayingItem )
                                    {
                                        activity.audioCacheService.setStatus( trackUri, CacheItem.CacheState.STOPPED );
                                        changes = true;
                                    }
                                }
                            }

                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry as it is.
                            if ( isSamePlaylist && isNowPlayingItem )
                            {
                                // Streaming and playing from the cache are told apart, so a row
                                // can show which one is happening.
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setStatus( trackUri,
                                                CacheItem.CacheState.STREAMING );
                                        changes = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( trackUri,
                                                CacheItem.CacheState.PLAYING );
                                        changes = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setStatus( trackUri,
                                            CacheItem.CacheState.PAUSED );
                                    changes = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the saved flags are checked. Play states are left as
                    // they are.
                    int trackCount = activity.playlist.size();
                    for ( int index = 0; index < trackCount && !isCancelled(); ++index )
                    {
                        AudioItem item = activity.playlist.getItem( index );
                        if ( item != null )
                        {
                            String trackUri = item.uri;
                            if ( activity.audioCacheService.contains( trackUri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( trackUri );
                                if ( cacheItem.saved )
                                {
                                    boolean inCache = hasWifiInternet && activity.audioCacheService != null && trackUri != null && trackUri.length() > 0 && ( new File( activity.audioCacheService.getPath( trackUri ) ) ).exists();

                                    if ( !inCache )
                                    {
                                        activity.audioCacheService.setSaved( trackUri, false );
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is untyped; onPostExecute unboxes it.
            return new Boolean( changes );
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean changes = (Boolean)result;
            // A cancelled task never touches the list, even if its walk had already changed
            // entries.
            if ( !isCancelled() )
            {
                // changes is unboxed here. doInBackground always returns a Boolean, so it is never
                // null.
                if ( changes && activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
