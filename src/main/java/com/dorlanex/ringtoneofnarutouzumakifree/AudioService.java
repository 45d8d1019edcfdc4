/*
 * onStartCommand handles each command: PLAY resumes a paused matching track or starts the indexed
 * one, PAUSE, STOP, and PREVIOUS or NEXT move through the playlist. startTrack releases any old
 * MediaPlayer, builds a new one and prepares it asynchronously. onPrepared starts it, onCompletion
 * asks the playlist for the next item, and onError falls to Stopped. setState makes every state
 * change, mirrors it into the playlist's playerState and broadcasts STATE_CHANGED. The static
 * instance lets adoptPlayerState copy the index and state into another Playlist object that
 * matches the one playing.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a Playlist with a MediaPlayer: bundled files from the playlist's asset
 * folder, remote ones streamed from their uri. Commands arrive as start intents, clients bind
 * through ServiceBinder, and every change is reported through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from startTrack until onPrepared; only in Playing and Paused does the player
     * report position and duration (see isPrepared).
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * The get...Action methods below hand out these same strings, and onStartCommand matches them
     * exactly.
     */
    public static final String
            ACTION_START = "com.dorlanex.ringtoneofnarutouzumakifree.audio.action.START",
            ACTION_PLAY = "com.dorlanex.ringtoneofnarutouzumakifree.audio.action.PLAY",
            ACTION_PAUSE = "com.dorlanex.ringtoneofnarutouzumakifree.audio.action.PAUSE",
            ACTION_STOP = "com.dorlanex.ringtoneofnarutouzumakifree.audio.action.STOP",
            ACTION_PREVIOUS = "com.dorlanex.ringtoneofnarutouzumakifree.audio.action.PREVIOUS",
            ACTION_NEXT = "com.dorlanex.ringtoneofnarutouzumakifree.audio.action.NEXT",
            EXTRA_TRACK_INDEX = "com.dorlanex.ringtoneofnarutouzumakifree.extra.TRACK_INDEX";
    /**
     * Broadcast actions and extra keys are built by appending to these prefixes, e.g.
     * BROADCAST_PREFIX + "STATE_CHANGED".
     */
    private static final String
            BROADCAST_PREFIX = "com.dorlanex.ringtoneofnarutouzumakifree.broadcast.",
            EXTRA_PREFIX = "com.dorlanex.ringtoneofnarutouzumakifree.extra.";

    // The running instance, for adoptPlayerState, which the playlist manager calls on its worker
    // thread.
    private static volatile AudioService instance;

    /** Position (ms) a track starts from when continue-playback is set. */
    public int resumePosition;
    /**
     * onPrepared seeks to resumePosition only while this is set.
     */
    private boolean continuePlayback;
    /**
     * Volatile because adoptPlayerState reads playlist and state from the playlist manager's
     * worker thread.
     */
    private volatile Playlist playlist;
    private volatile State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True while the current player reads a remote uri; releasePlayer clears it.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcastManager;

    // A freshly loaded copy of the playlist being played, or the playlist an expansion replaces,
    // takes over the player's track and state.
    static void adoptPlayerState(Playlist target) {
        AudioService service = instance;
        Playlist playing = service != null ? service.playlist : null;
        // Nothing is copied when no service runs, it plays no list, the target is the very list
        // playing, or the two lists do not match.
        if (target == null || playing == null || playing == target || !playing.matches(target)) {
            return;
        }
        int index = playing.getCurrentIndex();
        // The index is copied only if it exists in the target: index 5 against a three-item target
        // leaves the target's own index.
        if (target.isValidIndex(index)) {
            target.setCurrentIndex(index);
        }
        // The state is copied even when the index is not.
        target.playerState = service.state;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still points at this service, so an older instance
        // never clears a newer one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives -1, which play turns into the first track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause is only honoured while playing; one sent during Preparing is ignored.
            if (state == State.Playing && player != null) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // Past either end of the list (-1, no item) nothing changes: the current track goes on.
            AudioItem item = playlist == null ? null
                    : playlist.getItem(ACTION_NEXT.equals(action) ? playlist.next(Playlist.Advance.MANUAL) : playlist.previous());
            if (item != null) {
                startTrack(item);
            }
        }
        // The system does not restart the service after killing it, so pending commands are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // The play button sends -1 when the list has no current track: the first one plays.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // A paused player resumes only for the same track; for any other track, or any other
        // state, the track is prepared afresh from the start.
        if (state == State.Paused && player != null && AudioItem.isSameTrack(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The index is set before preparing, so the playlist's current index names the track being
        // prepared.
        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    /** Starts preparing item; a null item (the list has ended) stops playback. */
    private void startTrack(AudioItem item) {
        if (item == null) {
            stop();
            return;
        }
        // At most one player exists; callbacks from a released one are ignored by the mediaPlayer
        // != player checks.
        releasePlayer();
        currentItem = item;
        streaming = item.isRemote();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (streaming) {
                player.setDataSource(item.uri);
            } else {
                // Assets sit under the playlist folder: folder "music" and uri "a.mp3" open
                // "music/a.mp3", and with no folder the uri is opened as it stands.
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns, and also when it
                    // throws.
                    fd.close();
                }
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure to set the source ends in Stopped with an ERROR broadcast.
            fail();
        }
    }

    private void stop() {
        // Only acts when a player exists, so a second stop broadcasts nothing.
        if (player != null) {
            releasePlayer();
            setState(State.Stopped);
        }
    }

    /** Drops the player and reports the track as unplayable: ERROR goes last, so the screen keeps its message. */
    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.playback_error, getNowPlayingText())));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so its observers and adoptPlayerState see the current
            // state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a prepare of a player that startTrack has already replaced.
        if (mediaPlayer != player) {
            return;
        }
        // The seek comes before start and applies to every track prepared while the flag is set.
        if (continuePlayback && resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // The playlist applies the repeat and shuffle modes; -1 (no item) ends playback.
        startTrack(playlist != null ? playlist.getItem(playlist.next(Playlist.Advance.AUTOMATIC)) : null);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // An error from a replaced player is dropped, but still returns true.
        if (mediaPlayer == player) {
            fail();
        }
        // Handled, so no completion follows.
        return true;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public int getCurrentPosition() {
        // -1 while Preparing or Stopped, when there is no usable position.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        // A player alone is not enough: it may still be preparing.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // "" when there is no track or it has no title; fail puts this text into the error
        // message.
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // POSITION_CHANGED is broadcast only when a seek really happened.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, not kept for a later one.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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
}
