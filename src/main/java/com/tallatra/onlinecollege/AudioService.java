/*
 * Bound and started Service that owns one MediaPlayer at a time and plays the tracks of a
 * Playlist. onStartCommand turns intents into play, pause, stop and skip steps. play releases any
 * old player, opens the asset, downloaded file or stream, and prepares it asynchronously.
 * onPrepared then moves to Playing, onCompletion advances by the playlist's rules, and onError
 * stops. A PLAY that names a playlist not yet held is parked, and handOver resumes it once the
 * playlist manager calls back through the static instance. Every state change is copied into the
 * playlist and sent as a local broadcast.
 */
package com.tallatra.onlinecollege;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. It is bound by the player screen and
 * started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, and tells of its state through
 * local broadcasts. Positions and durations are in milliseconds, -1 when there are none.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.tallatra.onlinecollege.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.tallatra.onlinecollege.audio.action.PAUSE";
    static final String ACTION_STOP = "com.tallatra.onlinecollege.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.tallatra.onlinecollege.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.tallatra.onlinecollege.audio.action.NEXT";
    /**
     * Prefix of extra names, as in EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.tallatra.onlinecollege.extra.";
    private static final String BROADCAST = "com.tallatra.onlinecollege.broadcast.";

    /** The running instance, which the playlist manager's callbacks reach. */
    static volatile AudioService instance;

    /** Added to every TRACK_INDEX this service is sent. */
    int playlistOffset;
    /**
     * Null until setPlaylist or handOver supplies one, and every playback step checks it first.
     */
    private Playlist playlist;
    /**
     * play replaces it for each new track, and release sets it to null.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /** False while the current track plays from a downloaded file. */
    private boolean streaming;
    private State state = State.Stopped;
    /** A PLAY request whose playlist is not loaded yet. */
    private String pendingPlaylistId;
    /**
     * The index to play once the parked playlist arrives, with playlistOffset already added.
     */
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static playlist callbacks reach the service through this reference.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // The reference is cleared only while it still points here, so a newer instance's
        // reference survives.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and just returns.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // With playlistOffset 2 and TRACK_INDEX 3, track 5 plays. A missing TRACK_INDEX reads
            // as 0.
            int index = playlistOffset + intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A different or absent current playlist parks the request. A null id, or the id
            // already held, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Play once the playlist manager hands over that playlist.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // Sending this intent asks for the playlist to be loaded, and the manager's
                // callback then ends in handOver.
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause applies only while Playing, so a pause during Preparing is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.MoveReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** Called on the playlist manager's worker thread with a playlist it has loaded. */
    static void onPlaylistLoaded(Playlist list) {
        handOver(list);
    }

    /** Called on the playlist manager's worker thread with a playlist it has expanded. */
    static void onPlaylistExpanded(Playlist list) {
        handOver(list);
    }

    private static void handOver(final Playlist list) {
        // The hand-over is posted to the main thread, so the service fields are changed there and
        // not on the manager's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the playlist the parked PLAY asked for is taken. Clearing the id stops a
                // second callback for the same list from starting it again.
                if (service != null && list != null && list.id != null && list.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(list);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Plays a track of the playlist, resuming it when it is the paused current track. With no
     * current track (-1) it starts at the first track of the play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // If moveToNext finds no track, -1 goes on to getItem, and a null item ends the call
        // below.
        if (index == -1 && playlist.moveToNext(Playlist.MoveReason.MANUAL)) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Playback resumes only when paused on the very same track. Every other case builds a
        // fresh player.
        if (state == State.Paused && index == playlist.getCurrentIndex() && AudioItem.isSame(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released before the new one is made, so two players never play at
        // once.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets open relative to the playlist folder: folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed right after setDataSource has taken it.
                fd.close();
            } else {
                // A track downloaded into the shared cache plays from its file.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // Only the shared "audio_cache.dat" map is consulted, and only for entries marked
                // saved.
                String path = (cache != null && cache.isSaved(item.uri)) ? cache.getPath(item.uri) : null;
                // A saved entry whose file is gone from disk streams from the uri instead, with
                // the flag set true.
                streaming = path == null || !new File(path).exists();
                player.setDataSource(streaming ? item.uri : path);
            }
            // prepareAsync returns at once, and onPrepared starts playback later.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // fail stops the service and broadcasts the error, so no TRACK_CHANGED follows.
            fail();
            return;
        }
        // The broadcasts follow a successful setup, and the state becomes Preparing last.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
    }

    private void stop() {
        release();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Reports that the current track cannot be played, and stops. */
    private void fail() {
        // The title is read before stop clears currentItem, so the message names the track that
        // failed.
        String title = getNowPlayingText();
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that was already replaced or released are ignored.
        if (mp == player) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback advances only in AUTOMATIC mode when the playlist has a next track. Otherwise
        // it ends and the service stops itself.
        if (playlist != null && playlist.advanceType == Playlist.AdvanceType.AUTOMATIC
                && playlist.moveToNext(Playlist.MoveReason.TRACK_ENDED)) {
            // play restarts the current track when it repeats one track.
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so code holding the playlist can read
            // it.
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With true, a stopped service starts the playlist's current track. */
    void setAutoPlay(boolean autoPlay) {
        // Does nothing while a track is playing, paused or preparing.
        if (autoPlay && state == State.Stopped && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the current track comes over the network. */
    boolean isStreaming() {
        // Assets never count as streaming, whatever the flag holds.
        return currentItem != null && !currentItem.isAsset() && streaming;
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its uri when untitled), or the no-track text. */
    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty or null title falls back to the uri.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    private boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    int getCurrentPosition() {
        // Only Playing and Paused count as prepared, so -1 is returned while preparing or stopped,
        // when the player may not be ready or may be null.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // POSITION_CHANGED is sent only when the seek was actually passed to the player.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }
}
