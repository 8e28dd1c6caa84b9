/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, sharing the result through a static current playlist and announcing each outcome with
 * local broadcasts. LOAD reads a stored file and rejects it when it is older than a maximum age.
 * EXPAND builds a fuller playlist on top of the current one from four string-array resources, and
 * can then save it. SAVE writes the current playlist to private storage. Status is kept both in a
 * field and in shared preferences, so the static status queries answer from any context, while a
 * CANCEL intent is acted on as it arrives by raising flags that the worker checks between steps.
 */
package com.elnobex.xand.aviao;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271328_PlaylistManager extends IntentService {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last status this instance set; error and not-loaded broadcasts carry its name. It is
     * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Job object of the running load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled while it runs.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Job object of the running expansion, kept in a field so onStartCommand and onDestroy can
     * cancel it while it runs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand, and read by the worker between steps.
     */
    private volatile boolean cancelled;
    /**
     * Playlist shared across service runs and with other classes through the static getter and
     * setter; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    public Audio271328_PlaylistManager() {
        super(Audio271328_PlaylistManager.class.getSimpleName());
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.elnobex.xand.aviao.Audio271328.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILENAME");
                // A missing max age defaults to 86,400,000 ms, which is 24 hours; createLoadIntent
                // passes 0, which turns the age check off.
                long max_age_millisecs = intent.getLongExtra("com.elnobex.xand.aviao.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails before any file is opened.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = this.loadPlaylist(filename, max_age_millisecs);
                // Checked after the load returns because a CANCEL may arrive during it; any of the
                // three cancel signals wins, and a loaded playlist is then dropped without
                // becoming current.
                if (this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // A null result carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why.
                if (loadedPlaylist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILENAME", filename);
                    this.localBroadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Becomes current before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    Audio271328_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                    broadcast.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.elnobex.xand.aviao.Audio271328.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist; with none, it ends in ERROR_EXPANDING
                // and the error carries no id.
                Playlist playlist = Audio271328_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Any resource id not supplied in the intent defaults to 0.
                int files_res_id = intent.getIntExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_res_id = intent.getIntExtra("com.elnobex.xand.aviao.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_res_id = intent.getIntExtra("com.elnobex.xand.aviao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_res_id = intent.getIntExtra("com.elnobex.xand.aviao.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILENAME");
                // Saving needs the extra set to true and a filename that is not empty; a null
                // filename passes this test, and savePlaylist then ends in ERROR_SAVING.
                boolean save_playlist = !"".equals(filename) && intent.getBooleanExtra("com.elnobex.xand.aviao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.playlistExpander != null) {
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] track_types = res.getStringArray(track_types_res_id);
                            // Playback state is copied so the expanded playlist keeps the same
                            // index, shuffle, repeat mode and position.
                            this.playlistExpander.currentIndex = playlist.currentIndex;
                            this.playlistExpander.shuffle = playlist.shuffle;
                            this.playlistExpander.repeatMode = playlist.repeatMode;
                            this.playlistExpander.position = playlist.position;
                            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // A cancel raised during expand() discards the result even when build() returned a
                // playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the playlist that was expanded, before
                        // currentPlaylist is replaced by the result.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio271328_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, and its outcome comes as a
                        // separate SAVED or ERROR broadcast.
                        if (save_playlist) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if ("com.elnobex.xand.aviao.Audio271328.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio271328_PlaylistManager.getCurrentPlaylist();
                // The current playlist may be null; savePlaylist then reports ERROR_SAVING.
                this.savePlaylist(playlist, intent.getStringExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILENAME"));
            } else if ("com.elnobex.xand.aviao.Audio271328.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the persisted status, so callers get the last state written by any run, even when no
     * job is active.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio271328_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Writes the playlist to private app storage, replacing any file with the same name. A null
     * playlist or a null or empty filename ends in ERROR_SAVING with no file written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist for writing; its state field tracks progress, and onDestroy and
        // onStartCommand read or change it.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;
            DataOutputStream out = null;
            try {
                // Opening in MODE_PRIVATE replaces the content of any existing file with this
                // name.
                out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                this.playlistFile.write(out);
                this.playlistFile.state = Playlist.PlaylistFile.FileState.COMPLETED;
            } catch (IOException e) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    // The nested finally closes the stream even if flush throws; an exception from
                    // flush or close also reaches the outer catch, after the state may already be
                    // COMPLETED.
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
            // Reached only when the write, flush and close all succeeded.
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILENAME", filename);
            this.localBroadcastManager.sendBroadcast(broadcast);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    public static String getActionPrefix() {
        return "com.elnobex.xand.aviao.Audio271328.PlaylistManager.";
    }

    /**
     * The STATUS extra always holds the status set just before the call; filename and playlist id
     * are attached only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio271328_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio271328_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preference file and key that setStatus writes.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.elnobex.xand.aviao.Audio271328.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf accepts only constant names; setStatus stores status.name(), so any value
            // written there reads back.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.elnobex.xand.aviao.Audio271328.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is visible to getStatus before
                // the following broadcast goes out.
                prefs_editor.commit();
            }
        }
    }

    public void onDestroy() {
        // A file job still pending or running is marked cancelled, except while the status is
        // SAVING, so a save under way keeps its own state changes.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || this.playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            // An expansion still pending or running is cancelled so the worker sees it through
            // isCancelled.
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before reading, so the age is measured from when the load started.
            long current_time_millisecs = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            // A cancelled or failed read leaves the playlist null and does not change the status.
            if (!(this.playlistFile.isCancelled() || this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)) {
                long age = current_time_millisecs - this.playlistFile.timestamp;
                // With a max of 86,400,000 and a timestamp 90,000,000 ms earlier, the age is
                // 90,000,000, which is over the max, so the result is STALE; a timestamp later
                // than now gives a negative age and is also stale, and a max of 0 or less skips
                // the check.
                if (max_age_millisecs > 0L && (age < 0L || age > max_age_millisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(this.playlistFile, this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is notified only after FRESH is stored.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file sets NOT_FOUND without printing a stack trace, unlike other read
            // errors.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent load_intent = new Intent(Audio271328_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio271328_PlaylistManager.class);
        load_intent.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes LOAD accept a file of any age.
        load_intent.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load_intent;
    }

    public int onStartCommand(Intent intent, int flags, int start_id) {
        // onStartCommand runs on the main thread as each intent arrives, while queued intents wait
        // for the worker, so CANCEL is acted on here rather than in onHandleIntent.
        if (intent != null && "com.elnobex.xand.aviao.Audio271328.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then repeats the cancellation for any job still
            // pending or running.
            this.stopSelf();
        }
        // Passing every intent to super still queues CANCEL for onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, start_id);
    }
}
