/*
 * Plays a Playlist through one MediaPlayer at a time. Commands arrive as startService intents;
 * screens bind to hand over the playlist and to read the state. Each track goes through playTrack:
 * the old player is released, the track is loaded from assets or a URL, and it is prepared
 * asynchronously, so onPrepared starts it later. Completion advances through the playlist, and
 * errors end in fail. Every change of track, text, state, seek position or error goes out as a
 * broadcast limited to this package.
 */
package com.cyrevik.souratealbaqarah;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The playback service. The screens bind it with the START action and send their commands (play, pause, stop,
 * previous, next) by startService; it plays the tracks of the playlist they hand it through a MediaPlayer and
 * reports every change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    private static final String TAG = "AudioService";

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The command actions for onStartCommand; the get*Action methods hand them to the screens.
     */
    static final String ACTION_PLAY = "com.cyrevik.souratealbaqarah.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.cyrevik.souratealbaqarah.audio.action.PAUSE";
    static final String ACTION_STOP = "com.cyrevik.souratealbaqarah.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.cyrevik.souratealbaqarah.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.cyrevik.souratealbaqarah.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.cyrevik.souratealbaqarah.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.cyrevik.souratealbaqarah.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.cyrevik.souratealbaqarah.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.cyrevik.souratealbaqarah.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.cyrevik.souratealbaqarah.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.souratealbaqarah.extra.ERROR_MESSAGE";

    /**
     * The broadcasts the screens listen for. Each one carries category DEFAULT and goes to this
     * package only.
     */
    static final String BROADCAST_STATE_CHANGED = "com.cyrevik.souratealbaqarah.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cyrevik.souratealbaqarah.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.cyrevik.souratealbaqarah.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.cyrevik.souratealbaqarah.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.cyrevik.souratealbaqarah.broadcast.ERROR";

    /** The offset in milliseconds at which the next track starts; taken and zeroed by each start. */
    public int startPosition;

    /**
     * The same binder is returned on every bind, so all clients reach this one service instance.
     */
    private final IBinder binder = new ServiceBinder<AudioService>(this);
    private Playlist playlist;
    /** The track loaded in the player, or null when none is. */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Starts Stopped; getPosition, getDuration and seekTo act only in Playing or Paused.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /** The offset at which the track being prepared starts. */
    private int startOffset;
    /** When set, a playlist handed over by setPlaylist starts playing at its current index. */
    private boolean autoStart;
    /** The PLAYER_TYPE of the last PLAY, sent back with each state change. */
    private int playerType;

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without PLAYER_TYPE keeps the type sent by the previous PLAY.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (playlist != null) {
                // Without TRACK_INDEX, the playlist's current index is played.
                final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
                // A playlist with no current track starts at its first one.
                play(playlist.isValidIndex(index) ? index : 0);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous() and next() give -1 when there is nowhere to go; playTrack then finds
                // no item and leaves playback as it is.
                playTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // After the system kills the service it is not recreated, because playback needs a screen
        // to hand over a playlist again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /** A paused track of this index resumes, one that is playing or preparing goes on; any other is started. */
    private void play(final int index) {
        // The same index alone is not enough: the item there must still be the loaded track, since
        // the playlist may have been replaced through setPlaylist.
        if (state != PlaybackState.Stopped && playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    /** Loads the track at index from its start offset; an invalid index (-1: nowhere to move) changes nothing. */
    private void playTrack(final int index) {
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The requested offset is taken for this track only. With startPosition 30000, this track
        // seeks to 30 s and every later track starts at 0.
        startOffset = startPosition;
        startPosition = 0;
        // The old player is released before a new one is made, so only one MediaPlayer ever
        // exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Screens receive TRACK_CHANGED, then the new title, then the Preparing state, in that
        // order.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // With folder "audio" and uri "01.mp3", the asset opened is "audio/01.mp3"; an empty
            // folder opens "01.mp3".
            if (item.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns, because MediaPlayer
                    // keeps its own copy.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (final IOException | IllegalArgumentException e) {
            Log.w(TAG, "Can't play " + item.uri, e);
            fail();
            return;
        }
        // Preparing runs in the background; onPrepared or onError follows on this thread's looper.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // The offset is applied before start, so playback begins at the requested point; a seek
        // also triggers a POSITION_CHANGED broadcast.
        if (startOffset > 0) {
            mp.seekTo(startOffset);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on as the playlist's repeat and shuffle modes say, or stops past its end. */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // -1 means the playlist has nothing after this track in its current repeat mode, or there
        // is no playlist.
        final int index = playlist == null ? -1 : playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mp) {
        // Reports where the player actually landed, which can differ from the position that was
        // asked for.
        sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    private void pause() {
        // A track that is still preparing cannot be paused; the request is dropped.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is released and the item cleared before the broadcasts, so receivers reading
        // the service see no track and the "no track" text.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        // The service ends only if nothing is bound; a screen that is still bound keeps it alive.
        stopSelf();
    }

    /** Stops on a track that can't be played, and says so. */
    private void fail() {
        // The title is read before stop clears currentItem, so the error message names the track
        // that failed.
        final String text = getNowPlayingText();
        stop();
        sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, text)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(final PlaybackState s) {
        state = s;
        // Each state broadcast repeats the last player type, so receivers can tell which screen's
        // PLAY it belongs to.
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, s.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendNowPlayingText() {
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    /** A broadcast for the screens' receivers: category DEFAULT, to this app only. */
    private Intent newBroadcast(final String action) {
        final Intent intent = new Intent(action);
        // Receivers whose filters list category DEFAULT receive it; setPackage keeps it inside
        // this app.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Never null. */
    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** True when the track comes from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or R.string.no_track when there is none. */
    public String getNowPlayingText() {
        return currentItem == null || currentItem.title == null ? getString(R.string.no_track) : currentItem.title;
    }

    /** The position in milliseconds, -1 when no track is loaded. */
    public int getPosition() {
        // In Playing and Paused the player is always non-null; it is -1 while preparing as well.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, -1 when it is unknown: nothing loaded yet, or a live stream. */
    public int getDuration() {
        // currentItem is non-null in Playing and Paused, so its type can be read safely here.
        return (isPlaying() || isPaused()) && !currentItem.type.isLive() ? player.getDuration() : -1;
    }

    /** Seeks a loaded track; a POSITION_CHANGED broadcast follows. */
    public void seekTo(final int position) {
        // Ignored while preparing or stopped.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist; the track being played goes on. */
    public void setPlaylist(final Playlist p) {
        // The loaded player is not touched; with autoStart, play() resumes or keeps the same
        // track, and any other track at the current index starts.
        playlist = p;
        if (autoStart && p != null && p.isValidIndex(p.getCurrentIndex())) {
            play(p.getCurrentIndex());
        }
    }

    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the modes read as OFF and SEQUENTIAL; setRepeatMode then does nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
