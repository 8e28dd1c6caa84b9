package com.elnobex.xand.aviao;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it for its state and send it the actions
 * its getters return; it reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    /** The running service, for the playlist manager's static hooks. */
    private static volatile AudioService runningService;

    /** Where the next track that is prepared starts, in milliseconds. */
    public int startPosition;
    /**
     * Set by PAUSE; a later play of the same track resumes the paused player instead of preparing
     * it again.
     */
    private boolean resumePlayback;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * Guards the player calls that need a prepared MediaPlayer: seekTo, getCurrentPosition and
     * getDuration.
     */
    private boolean prepared;
    private int playerType;
    private String nowPlayingText = "";
    /** A PLAY for a playlist the manager is still to load: its id, track and load intent. */
    private String waitingPlaylistId;
    private int waitingTrackIndex;
    private PendingIntent loadIntent;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The newest instance wins; onDestroy clears this only while it still points here.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the actions and does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The previous player type is kept when the extra is missing.
            playerType = intent.getIntExtra("com.elnobex.xand.aviao.extra.PLAYER_TYPE", playerType);
            int trackIndex = intent.getIntExtra("com.elnobex.xand.aviao.extra.TRACK_INDEX", -1);
            waitingPlaylistId = intent.getStringExtra("com.elnobex.xand.aviao.extra.PLAYLIST_ID");
            // For a playlist it does not hold, the service asks the manager to load it and plays
            // the track once onPlaylistLoaded hands it over.
            if (waitingPlaylistId != null  &&  (playlist == null  ||  !waitingPlaylistId.equals(playlist.id))) {
                waitingTrackIndex = trackIndex;
                loadIntent = intent.getParcelableExtra("com.elnobex.xand.aviao.extra.PLAYLIST_LOAD_INTENT");
                sendLoadIntent();
            }
            else {
                // Clears any earlier wait, so a list that loads late does not take over.
                waitingPlaylistId = null;
                play(trackIndex);
            }
        }
        else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; a PAUSE while Preparing is ignored.
            if (state == State.Playing) {
                player.pause();
                resumePlayback = true;
                setState(State.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // The new current track is prepared from its start, even if the old one was
                // paused.
                prepareTrack();
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                prepareTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (runningService == this)
            runningService = null;
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * The playlist manager has loaded p (on its worker thread). A service waiting for that list
     * takes it and plays the waiting track.
     */
    static void onPlaylistLoaded(final Playlist p) {
        final AudioService service = runningService;
        if (service != null  &&  p != null) {
            // Posted to the main thread, where onStartCommand also sets these fields, so the wait
            // is read and cleared on one thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (p.id != null  &&  p.id.equals(service.waitingPlaylistId)) {
                        service.waitingPlaylistId = null;
                        service.playlist = p;
                        service.play(service.waitingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * The playlist manager has expanded p, which is the list before expansion. A service waiting
     * for p's id sends its load intent again; the manager runs it after saving the expanded list.
     */
    static void onPlaylistExpanded(final Playlist p) {
        final AudioService service = runningService;
        if (service != null  &&  p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (p.id != null  &&  p.id.equals(service.waitingPlaylistId))
                        service.sendLoadIntent();
                }
            });
        }
    }

    private void sendLoadIntent() {
        // Without a load intent in the PLAY, nothing is asked for, and the wait lasts until
        // another PLAY.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays the track at trackIndex (the current track when it is -1). A paused track asked for
     * again carries on where it paused while resumePlayback is set; otherwise it starts at
     * startPosition.
     */
    private void play(int trackIndex) {
        if (playlist == null)
            return;
        // -1 is also TRACK_INDEX's default, so a PLAY without an index plays the current track.
        if (trackIndex == -1)
            trackIndex = playlist.getCurrentIndex();
        // matches compares URIs only, so the same track from a reloaded playlist still resumes.
        if (resumePlayback  &&  state == State.Paused  &&  AudioItem.matches(playlist.getItem(trackIndex), currentItem)) {
            playlist.setCurrentIndex(trackIndex);
            resumePlayback = false;
            player.start();
            setState(State.Playing);
        }
        else {
            playlist.setCurrentIndex(trackIndex);
            prepareTrack();
        }
    }

    /**
     * Starts preparing the playlist's current track: an asset of the playlist's folder, or a
     * file or URL.
     */
    private void prepareTrack() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null)
            return;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns a used player to the idle state that setDataSource requires.
        player.reset();
        prepared = false;
        resumePlayback = false;
        currentItem = item;
        // The URI stands in when the track has no title.
        nowPlayingText = (item.title != null  &&  item.title.length() > 0) ? item.title : item.uri;
        broadcast(new Intent("com.elnobex.xand.aviao.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.elnobex.xand.aviao.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.elnobex.xand.aviao.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(textIntent);
        try {
            if (item.isAsset()) {
                // E.g. folder "lists" and uri "a.mp3" open "lists/a.mp3". The descriptor may be
                // closed once setDataSource returns; openFd throws for a compressed asset, which
                // ends in fail().
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else
                player.setDataSource(item.uri);
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
            setState(State.Preparing);
        }
        catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition serves one preparation only and is cleared afterwards.
        if (startPosition > 0)
            seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /**
     * Moves on as the repeat and play modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null  &&  playlist.next(Playlist.AdvanceReason.COMPLETED))
            prepareTrack();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // too.
        return true;
    }

    private void fail() {
        // Stopped is broadcast before the error, so receivers already see the stopped state.
        stop();
        Intent intent = new Intent("com.elnobex.xand.aviao.broadcast.ERROR");
        intent.putExtra("com.elnobex.xand.aviao.extra.ERROR_MESSAGE", "Unable to play " + nowPlayingText);
        broadcast(intent);
    }

    private void stop() {
        // reset, not release, keeps the player for the next track; onDestroy releases it.
        if (player != null)
            player.reset();
        prepared = false;
        resumePlayback = false;
        setState(State.Stopped);
    }

    private void setState(State newState) {
        state = newState;
        // The playlist keeps its own copy of the state.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent("com.elnobex.xand.aviao.broadcast.STATE_CHANGED");
        intent.putExtra("com.elnobex.xand.aviao.extra.STATE", newState.name());
        intent.putExtra("com.elnobex.xand.aviao.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // A seek before preparation is dropped; startPosition is the way to set where a coming
        // track starts.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent("com.elnobex.xand.aviao.broadcast.POSITION_CHANGED");
            intent.putExtra("com.elnobex.xand.aviao.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    /** -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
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
        return prepared;
    }

    /** True when the current track comes from the web rather than a local file or asset. */
    public boolean isStreaming() {
        return currentItem != null  &&  currentItem.hasWebUri();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return "com.elnobex.xand.aviao.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.elnobex.xand.aviao.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.elnobex.xand.aviao.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.elnobex.xand.aviao.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.elnobex.xand.aviao.audio.action.NEXT";
    }

    public Playlist.PlayMode getPlaylistMode() {
        // Without a playlist these report the default modes, and setRepeatMode drops the value.
        return (playlist != null) ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }
}
