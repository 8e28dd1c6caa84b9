/*
 * Runs one audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView with
 * music controls, and passes user actions to a bound AudioService through intents and direct
 * calls. State comes back through local broadcasts from the audio service and the playlist
 * manager, which update the seek bar, title, buttons and list rows. A second binding to
 * AudioCacheService selects a shared cache file and runs CacheSyncTask, which reconciles each
 * track's cache state with storage and playback. Service bindings and broadcast receivers exist
 * only between onStart and onStop; shuffle and repeat modes persist in shared preferences.
 */
package com.elnobex.xand.aviao;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu callback, so PlaylistAdapter routes taps to onTrackClick and long-presses to
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio271328 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean initialized = true;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Stays -1 until onCreate finds this class in the activity_000_classes array; the share
     * actions use it to fetch the screen title as a fallback text.
     */
    int activityIndex = -1;
    /**
     * When true, track 0 is played once both the service and the playlist are available; the code
     * that plays it clears the flag so it fires at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, but left in place by
     * onServiceDisconnected, so a non-null value does not by itself mean the binding is live;
     * serviceBound tracks that separately.
     */
    private AudioService audioService;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * True while the refresh action should show its progress view, or while that has been
     * requested before the menu item exists; onCreateOptionsMenu then starts it. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; its OK and cancel handlers
     * reset it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It can be swapped for the service's own instance when the two
     * match, or for the playlist manager's current playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingCacheAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int musicControlsColor;
    /**
     * Last text passed to setTrackTitle. Several handlers compare it with R.string.no_track to
     * decide whether a service update may overwrite the title or must blank it.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex, carries a "set as sound" request across the permission
     * dialogs and the system settings screen: 1 is ringtone, 2 notification, 3 alarm, and -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    /**
     * Both tint colors start at this fixed value and keep it until applyThemeColors resolves a
     * color from the toolbar theme or the swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. It keeps onStart from binding twice
     * before the connection arrives, and lets onStop unbind a request that never connected.
     */
    private boolean serviceBindRequested = false;
    /**
     * True when Playlist.isExpandable says the list is built by the playlist manager and saved to
     * a JSON file rather than taken straight from the resource arrays; it gates the load, save and
     * re-expand paths.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate both the context menu entries and the matching branches in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    private View trackInfoView;
    /**
     * Text and scroll position for the track-info dialog, filled by showTrackInfo or by the
     * file-metadata callback and carried through the saved-instance bundle so the dialog can be
     * rebuilt after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Context-menu group 6 sets it before showDialog(3); it
     * is cleared when results arrive, when the progress dialog is cancelled and in onDestroy, and
     * is saved as "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch; kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last live stream whose metadata read failed; isNewBadUrl returns false for that
     * URI, so the same failing stream is not queried again.
     */
    volatile String lastBadUrl;
    /**
     * Created on the thread that constructs the activity, which on Android is the main thread, so
     * runnables posted by metadata callbacks touch views and dialogs from that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent.
     * onServiceConnected or refreshPlaylistAdapter plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Reads the service instance out of the binder's serviceReference; the cast assumes
            // AudioService always returns a ServiceBinder.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so it first reflects
            // whatever the service already holds; the PlaylistAdapter swap below then repaints the
            // rows.
            refreshPlayerUi();
            // Blink the current time for a paused track that's part of the current playlist.
            if (audioService != null  &&  isServicePlayingPlaylist()) {
                AudioService.State serviceState = audioService.getState();
                if (serviceState == AudioService.State.Paused)
                    startBlink();
            }
            // Reconciliation: if the service has a non-empty playlist that matches ours, this
            // screen adopts the service's instance so both share one current index and state. If
            // the service has none or an empty one, ours is handed over. A non-matching non-empty
            // service list is left alone.
            if (playlist != null  &&  audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null  &&  servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // The adapter gets the service's instance too, so row highlighting follows
                        // the index the service moves.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistRecycler.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // An explicit track from the launching intent takes priority over autoPlayPending;
                // both flags are cleared, so the autoplay fires once. It only runs inside the
                // playlist-not-null block.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes, which only exist after binding.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is dropped; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service: the cache service instance comes from the
            // ServiceBinder's serviceReference.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            // Switch to the shared cache file, saving any other open cache first.
            AudioCacheService cacheService = audioCacheService;
            // Three cases select the shared "audio_cache.dat": no cache map loaded passes false to
            // selectCache; a map loaded under an empty file name passes true; a map loaded under
            // another non-empty name is saved under that name first, then false is passed. If the
            // shared file is already current nothing happens.
            if (cacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                    if (cacheService.currentFile == null  ||  cacheService.currentFile.length() <= 0)
                        cacheService.selectCache("audio_cache.dat", true);
                    else {
                        cacheService.saveCache(cacheService.currentFile);
                        cacheService.selectCache("audio_cache.dat", false);
                    }
                }
            }
            else
                cacheService.selectCache("audio_cache.dat", false);

            // Merge this activity's own cache file into the shared one.
            // The merge is skipped once the private file has been merged or found missing (marked not
            // found), or while it is itself the open cache, so it is never merged twice or into itself.
            if (!AudioCacheService.isMarkedNotFound(cacheService, "Audio271328_cache.dat")
                    &&  !"Audio271328_cache.dat".equals(cacheService.currentFile)) {
                Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.elnobex.xand.aviao.extra.FILENAME", "Audio271328_cache.dat");
                mergeIntent.putExtra("com.elnobex.xand.aviao.extra.MERGE_AND_DELETE", true);
                cacheService.startService(mergeIntent);
            }
            // A new sync task runs on every cache connection; onStop cancels and drops it. The
            // task reads this activity's fields from its background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio271328.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheAction = null;
        }
    };

    /**
     * Blinks the current-time label while playback is paused: each tick flips its visibility.
     * cancelBlink stops the task and leaves the label visible.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // The tick does nothing until setCurrentTime has looked up the label. Because
            // cancelBlink does not reset blinkVisible, a new blink run starts from wherever the
            // flag was left.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so the loop
            // ends on its own at pause or stop; refreshPlayerUi starts it again.
            if (audioService != null  &&  seekBar != null) {
                int currentTime = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar gets that value and the label
                // shows "0:00" instead of a formatted time.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormat.format(currentTime));
                }
                else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Walks the playlist in the background and brings each tracked cache entry in line with
     * storage and playback, then repaints the list if any entry changed. It is started by the
     * cache connection and cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist is checked against the audio cache.
         */
        Audio271328 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by any setRetained or setStatus call below; onPostExecute repaints only when it
            // is true.
            boolean cacheChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null  &&  activity.audioCacheService != null) {
                // A cached file only counts as present when external storage is mounted, read-only
                // included; otherwise every file check fails and retained items are released.
                boolean storageAvailable = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)  ||  Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                    storageAvailable = true;
                // Only gates starting queued downloads; the other reconciliation steps run without
                // it.
                boolean canDownload = StorageChecker.canDownload();

                if (activity.audioService != null) {
                    // Get the current playlist track.
                    AudioItem currentTrack;
                    // The current track only counts when the service holds a playlist matching
                    // this one; otherwise currentTrack is AudioItem.empty(), and playingPlaylist
                    // also gates the marking steps further down.
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (playingPlaylist)
                        currentTrack = activity.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each track, so onStop's cancel(true) ends the
                    // walk between tracks rather than after the whole list.
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled())
                            break;

                        boolean playingTrack = false;
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            if (currentTrack != null  &&  track.uri != null  &&  currentTrack.uri != null) {
                                // Both URIs are normalized and then compared case-insensitively,
                                // so two spellings of one track still mark the row as the playing
                                // one.
                                String baseUri = AudioItem.normalizeUri(track.uri);
                                String currentUri = AudioItem.normalizeUri(currentTrack.uri);
                                playingTrack = baseUri.equalsIgnoreCase(currentUri);
                            }

                            // URIs the cache does not track are skipped for all cache-state
                            // changes; only the playing-state marking below can still touch them.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A DOWNLOADED item that is not yet retained becomes retained if
                                // its file exists, or drops to NONE if it does not. Retained items
                                // whose file has vanished are released. Both outcomes flag a
                                // change.
                                if (!cacheItem.retained) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Verify if the file is still available.
                                        if (storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.filename))
                                            // The file is still available, so retain it.
                                            activity.audioCacheService.setRetained(uri, true);
                                        else
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        cacheChanged = true;
                                    }
                                }
                                else {
                                    // Check if the retained file is present.
                                    if (!(storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.filename))) {
                                        // The file is not available, so release the retained item.
                                        activity.audioCacheService.setRetained(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                // Queued tracks start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream. A PLAYING
                                // or STREAMING mark on any track other than the service's current
                                // one is downgraded to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canDownload  &&  cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()  &&  !track.mediaType.isLiveStream())
                                        activity.audioCacheService.downloadFile(track.uri);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING  ||  cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist  ||  !playingTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current track is then marked from the service's state: playing
                            // becomes STREAMING or PLAYING depending on isStreaming, paused
                            // becomes PAUSED, and any other state leaves the mark unchanged.
                            if (playingTrack  &&  playingPlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only check the downloaded files.
                    int trackCount = activity.playlist.size();
                    // Without the service, only stored files are reconciled. A retained item whose
                    // file exists is skipped with no change; a retained item with a missing file
                    // is released. A non-retained DOWNLOADED item is retained or reset to NONE;
                    // items in other states are skipped.
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.retained) {
                                    if (storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.filename))
                                        continue;
                                    activity.audioCacheService.setRetained(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.filename))
                                        activity.audioCacheService.setRetained(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed so the raw AsyncTask can pass it to onPostExecute as an Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // A cancelled task never repaints, even if it changed cache entries before stopping.
            if (!isCancelled()  &&  cacheChanged  &&  activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service holds a different playlist, so playback started
     * from another list does not disturb this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist())
                return;
            if ("com.elnobex.xand.aviao.broadcast.STATE_CHANGED".equals(action)) {
                // The state name goes through State.valueOf, which throws for a null or unknown
                // name.
                String stateName = intent.getStringExtra("com.elnobex.xand.aviao.extra.STATE");
                intent.getIntExtra("com.elnobex.xand.aviao.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops the blink and resets progress to zero before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        cancelBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        cancelBlink();
                        break;
                    // Paused shows the play button and starts the time label blinking; Playing
                    // cancels that blink again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here. The title is
                        // blanked only when it currently holds something other than the "no track"
                        // text.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        cancelBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are repainted after every state change so the list's per-track state
                // follows the service.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.elnobex.xand.aviao.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // The position extra drives both the bar and the label; the update is skipped
                    // when the seek bar is not available.
                    position = intent.getIntExtra("com.elnobex.xand.aviao.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.elnobex.xand.aviao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elnobex.xand.aviao.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the "no track" string. Non-empty text is blanked while
                // the service is stopped and the title holds something other than "no track",
                // mirroring the Stopped handling above.
                if (text == null  ||  text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null  &&  audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.elnobex.xand.aviao.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elnobex.xand.aviao.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.elnobex.xand.aviao.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnobex.xand.aviao.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.elnobex.xand.aviao.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnobex.xand.aviao.Audio271328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and either
                // has no playlist or has one that matches the list being replaced, so the new list
                // may be handed to it.
                boolean matchesServicePlaylist = (audioService != null  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().matches(playlist)));
                // The current modes are read before the swap and written onto the loaded list, so
                // a reload keeps the shuffle and repeat settings in effect.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.PlayMode previousPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio271328_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.playMode = previousPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded branch saves right away; the expanded branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist puts on its request.
                    savePlaylist();
                    if (matchesServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the list changes, the player UI is refreshed and the paused blink
                    // restored when the service still holds this playlist.
                    refreshPlayerUi();
                    if (audioService != null  &&  isServicePlayingPlaylist()) {
                        AudioService.State serviceState = audioService.getState();
                        if (serviceState == AudioService.State.Paused)
                            startBlink();
                    }
                }
            }
            else if ("com.elnobex.xand.aviao.Audio271328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist afresh from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.elnobex.xand.aviao.Audio271328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesServicePlaylist = (audioService != null  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.PlayMode previousPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio271328_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.playMode = previousPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matchesServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops whether or not a new playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.elnobex.xand.aviao.Audio271328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.elnobex.xand.aviao.Audio271328.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has a
                // visible effect, ending the refresh animation.
                String status = intent.getStringExtra("com.elnobex.xand.aviao.PlaylistManager.extra.STATUS");
                if (status == null)
                    return;
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. If the service already holds a different list that does not match the new one, the
     * service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null  &&  newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                // The screen's playlist and the service's are the same when they are one object or
                // equal field by field; any differing field, including items or shuffle order,
                // counts as a different list.
                boolean sameList = true;
                if (playlist != servicePlaylist) {
                    if (playlist instanceof Playlist) {
                        Playlist serviceList = servicePlaylist;
                        Playlist uiList = playlist;
                        if (!ObjectUtils.areEqual(serviceList.source, uiList.source)
                                ||  !ObjectUtils.areEqual(serviceList.id, uiList.id)
                                ||  !ObjectUtils.areEqual(serviceList.name, uiList.name)
                                ||  !ObjectUtils.areEqual(serviceList.folder, uiList.folder)
                                ||  !ObjectUtils.areEqual(serviceList.playMode, uiList.playMode)
                                ||  !ObjectUtils.areEqual(serviceList.sortOrder, uiList.sortOrder)
                                ||  !ObjectUtils.areEqual(serviceList.repeatMode, uiList.repeatMode)
                                ||  !ObjectUtils.areEqual(serviceList.version, uiList.version)
                                ||  !ObjectUtils.areEqual(serviceList.items, uiList.items)
                                ||  !ObjectUtils.areEqual(serviceList.shuffleOrder, uiList.shuffleOrder))
                            sameList = false;
                    }
                    else
                        sameList = false;
                }
                // A differing service list that does not match newPlaylist ends the method, so the
                // service keeps playing its own list.
                if (!sameList) {
                    // The service playlist and the loaded playlist are not the same.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // Get the index of the current track in the loaded playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is reused only while its item still matches the
                    // service's current item. Otherwise newPlaylist is searched first by equals,
                    // then by URI ignoring case, so "Track.MP3" still finds "track.mp3". If
                    // nothing matches, trackIndex stays -1.
                    if (trackIndex == -1  ||  !AudioItem.matches(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null  &&  currentItem != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; ++i) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (trackIndex == -1) {
                                // Try matching on URI.
                                String newUri = currentItem.uri;
                                if (newPlaylist.items != null  &&  newUri != null) {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; ++i) {
                                        String existingUri = newPlaylist.items.get(i).uri;
                                        if (newUri.equalsIgnoreCase(existingUri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes the service's player state, which savePlaybackState later
                // writes out.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service and newPlaylist exist, unless the early return above
            // fired; startPosition is reset so playback of the new list starts at the beginning of
            // a track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the share and status label. With title "Song", album "Best" and year "1999" the inner
     * text is "Song (Best, 1999)"; with only an artist it is "Song (Artist)". A web URI is
     * appended after a space. A track without a title uses its URI alone.
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null  &&  item.title.length() > 0) {
                // Main track title.
                title = item.title;

                // Additional information for album, artist and year.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null  &&  album.length() > 0);
                boolean hasArtist = (artist != null  &&  artist.length() > 0);
                boolean hasYear = (year != null  &&  year.length() > 0);
                if (hasAlbum  ||  hasArtist  ||  hasYear) {
                    // Append the available details in parentheses.
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear)
                                title += ", " + year;
                        }
                        else {
                            // Year only.
                            if (hasYear)
                                title += year;
                        }
                    }
                    title += ")";
                }
                if (item.hasWebUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else {
                if (item.uri != null  &&  item.uri.length() > 0)
                    title = item.uri;
            }
        }
        // The assembled text is always wrapped in the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, title);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, which RecyclerView reports for rows no longer bound, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
        // permission is now granted, the pending request continues to the storage-permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1  &&  pendingTrackIndex != -1)
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play first hands this playlist to the service, so the play button always
                        // switches the service to this list, starting at the playlist's current
                        // index or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        int trackIndex = 0;
                        if (playlist != null)
                            trackIndex = playlist.getCurrentIndex();
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.elnobex.xand.aviao.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.elnobex.xand.aviao.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Prev and Next go to the service while it holds this playlist; otherwise they
                    // only move the playlist's own current index and repaint the rows, so nothing
                    // plays.
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so one tap turns shuffle off.
                    if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL)
                        setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                {
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // showing a toast for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;
                }
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id for the action and the track position as its item id;
        // onContextItemSelected reads both back. The ringtone entry also needs a telephony radio.
        if (playlist == null  ||  !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (item != null)
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        if (ringtoneEnabled) {
            if (hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set when the menu was built; -1 goes straight to the
        // superclass.
        int trackIndex = item.getItemId();
        int groupId = item.getGroupId();
        if (trackIndex != -1) {
            Intent intent;
            switch (groupId) {
                // Groups 1 to 3 first need WRITE_SETTINGS. If it is granted, requestSetAsSound
                // checks storage permission next; if not, a rationale dialog leads to the settings
                // screen, whose result arrives in onActivityResult with code 50.
                case 1:
                    if (ringtoneEnabled) {
                        // Check permissions before continuing.
                        if (canWriteSettings())
                            requestSetAsSound(1, trackIndex);
                        else
                            requestSettingsPermission(1, trackIndex);
                        return true;
                    }
                    // A disabled action breaks out of the switch and reaches the common return
                    // true after it.
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        // Check permissions before continuing.
                        if (canWriteSettings())
                            requestSetAsSound(2, trackIndex);
                        else
                            requestSettingsPermission(2, trackIndex);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        // Check permissions before continuing.
                        if (canWriteSettings())
                            requestSetAsSound(3, trackIndex);
                        else
                            requestSettingsPermission(3, trackIndex);
                        return true;
                    }
                    break;
                case 4:
                {
                    if (shareEnabled) {
                        // Sharing uses the same label as the now-playing text; a null track or
                        // playlist shows a toast instead and starts nothing.
                        intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                // Build the text the same way as the now playing text.
                                String shareString = buildTrackLabel(track);

                                // If the string wasn't built, use generic text.
                                if (shareString.length() == 0) {
                                    // The fallback text wraps this screen's title, found by
                                    // activityIndex.
                                    String titleRes = ActivityTitles.getTitle(this, activityIndex);
                                    shareString = getString(R.string.listening_to, titleRes);
                                }

                                // Create a Share Intent.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 6:
                {
                    // Group 6 starts the track-info flow: showDialog(3) creates the progress
                    // dialog, and onPrepareDialog then launches the metadata task for
                    // pendingTrackItem.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 11:
                    // Group 11 queues a download that plays the item once it is stored; live
                    // streams and non-downloadable items fall through.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null  &&  track.isDownloadable()  &&  !track.mediaType.isLiveStream()) {
                            // Create a "play" Intent to play the individual podcast item.
                            int requestCode = RequestCodes.next();
                            String title = track.title;
                            Intent playIntent = new Intent("com.elnobex.xand.aviao.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elnobex.xand.aviao.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.elnobex.xand.aviao.extra.PLAYER_TYPE", 0);
                            String playlistId;
                            if (playlist != null) {
                                playlistId = playlist.id;
                                playIntent.putExtra("com.elnobex.xand.aviao.extra.PLAYLIST_ID", playlistId);
                            }
                            String managerPrefix = Audio271328_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.elnobex.xand.aviao.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                            if (title != null  &&  !title.isEmpty())
                                playIntent.putExtra("com.elnobex.xand.aviao.extra.TITLE", title);
                            // A PendingIntent that loads "Audio271328_playlist.json" through the
                            // playlist manager travels inside the play intent, next to the
                            // playlist id and the manager's action prefix.
                            Intent loadIntent = Audio271328_PlaylistManager.createLoadIntent(this, "Audio271328_playlist.json");
                            int loadRequestCode = RequestCodes.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            playIntent.putExtra("com.elnobex.xand.aviao.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // Create a Pending Intent for the playback Intent.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // Queue the download through the AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(track.uri, false, true, playPendingIntent);
                                }
                                else {
                                    intent = new Intent("com.elnobex.xand.aviao.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elnobex.xand.aviao.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.elnobex.xand.aviao.extra.AUTOPLAY", true);
                                    intent.putExtra("com.elnobex.xand.aviao.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Group 12 only downloads, with autoplay off, through the same direct-call or
                    // intent fallback as group 11.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null  &&  track.isDownloadable()  &&  !track.mediaType.isLiveStream()) {
                            // Queue the download through the AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.elnobex.xand.aviao.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elnobex.xand.aviao.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.elnobex.xand.aviao.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Try and cancel the download.
                    if (playlist != null  &&  audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = track.uri;
                            if (cacheService.cacheMap != null  &&  uri != null  &&  uri.length() > 0) {
                                CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                                if (state == CacheItem.CacheState.QUEUED  ||  state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.elnobex.xand.aviao.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.elnobex.xand.aviao.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.elnobex.xand.aviao.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.elnobex.xand.aviao.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                    cacheService.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause the playing track.
                    if (audioService != null  &&  playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.matches(audioService.getPlaylist()))
                            isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop the playing track.
                    if (audioService != null  &&  playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.matches(audioService.getPlaylist()))
                            isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                {
                    // Group 18 resets a track's stored progress. For the service's current track
                    // it also seeks to 0; for any other track only the cache's progress value is
                    // reset.
                    boolean updated = false;
                    if (audioService != null  &&  playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.matches(audioService.getPlaylist()))
                            isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            updated = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            // Repaint the list to show the track's progress has been reset.
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19:
                    // Remove the track's dynamic cache entry.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.elnobex.xand.aviao.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.elnobex.xand.aviao.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, so menus added by AndromoActivity still
                    // work.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls and the list, restores saved state, then gets a playlist in one of three
     * ways: wait for a manager that is already busy, ask it to load the saved JSON, or build the
     * list from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The LocalBroadcastManager is fetched before onStart, which registers all three receivers
        // with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio271328_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The music controls layout is inflated into the stub; a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // Inflate ViewStub before get view reference.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons may be missing from a layout, so each is checked before a listener is attached.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler is looked up without a null check, so the layout must contain
        // R.id.recycler.
        playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        // Resolves activityIndex by prefixing each array entry with the package name: with package
        // "com.elnobex.xand.aviao" and entry "Audio271328", the entry matches this class name and
        // its position becomes the index.
        if (this.activityIndex == -1) {
            // Get the list of activity classes from the array resource.
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);

            // Find this activity's index in the array.
            String className = getClass().getName();
            String packageName = getPackageName();
            String searchIdentifier = packageName + ".";
            for (int i = 0, count = activityClasses.length; i < count; ++i) {
                String activityId = searchIdentifier + activityClasses[i];
                if (className.equals(activityId)) {
                    this.activityIndex = i;
                    break;
                }
            }
        }

        // Restore playlist state from the saved instance state (if any).
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A fetch that was still running counts as showing track info, so the reload below
            // uses maxAge 0.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back on the title before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process launching Intent, if any.
        Intent intent = getIntent();
        boolean autoPlayPending = false;
        if (intent != null) {
            // Only the AutoPlayTrack extra is used; it survives until the service connects or the
            // adapter is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = autoPlayPending;

        // Check whether the Playlist Manager already handles this playlist.
        if (Audio271328_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is already loading or expanding, no new request starts; its
            // broadcast will deliver the playlist. On a fresh start the refresh flags come from
            // Playlist.isExpandable.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable = expandable;
            }

            // If playlist expansion is pending, show the animation.
            if (Audio271328_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            // Expandable playlists are loaded from the saved JSON; maxAge is 0 when track info is
            // shown, otherwise 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                // Load the playlist.
                this.needRefreshAction = true;
                long maxAge;
                if (this.showingTrackInfo  ||  wasShowingTrackInfo)
                    maxAge = 0;
                else {
                    // Allow the playlist to be up to one day old.
                    maxAge = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Initialize the playlist from the package resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                // A non-expandable list is built at once from four parallel resource arrays of
                // files, titles, descriptions and types, using the stored shuffle and repeat
                // modes.
                builder.path = "Audio271328/playlist_754498_391844_271328";
                builder.expandState = Playlist.Builder.ExpandState.FROM_RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio271328_track_files), resources.getStringArray(R.array.Audio271328_track_titles), resources.getStringArray(R.array.Audio271328_track_descriptions), resources.getStringArray(R.array.Audio271328_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keep track of the display rotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // getDefaultDisplay may be null, in which case displayRotation stays -1.
        if (display != null)
            displayRotation = display.getRotation();

        // Adjust the theme colors.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the progress shown while metadata loads; other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. Either OK or cancel clears
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
            {
                // The progress dialog's cancel stops the running task and removes dialog 3, so the
                // next showDialog(3) creates and prepares a fresh one; it does nothing when no
                // task is set.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar or removed; the refresh item is kept only when
     * needRefreshAction, and a deferred refresh animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Show ads.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and its pending item dropped, so late results have
        // nothing to show.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not consumed here return the superclass's result; shuffle items apply the mode yet
     * still report unhandled so the superclass also gets the call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh saves the scroll and player state first, then asks the manager to
                // re-expand the playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
            {
                String nowPlaying = "";
                // With a prepared service the share text comes from its now-playing text, skipping
                // the "no track" placeholder, plus a web URI if present; otherwise from the
                // playlist's current item; with neither, the screen title is used.
                if (audioService != null  &&  audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null  &&  text.length() > 0  &&  !text.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, text);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null  &&  currentItem.hasWebUri()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            nowPlaying = buildTrackLabel(currentItem);
                        }
                    }
                }
                if (nowPlaying.length() == 0) {
                    String text = ActivityTitles.getTitle(this, activityIndex);
                    nowPlaying = getString(R.string.listening_to, text);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat menu items apply only when a playlist exists; without one they fall to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so onCreate and
        // refreshPlaylistAdapter can restore the scroll later.
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch for
     * pendingTrackItem each time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled when the view was never inflated or the dialog is not meant to
                // be shown.
                if (showingTrackInfo  &&  trackInfoView != null) {
                    TextView textView;

                    // Title is always shown.
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = trackInfoTitle;
                        if (titleText == null  ||  titleText.length() <= 0)
                            titleText = getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }

                    // Artist.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Album.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Year.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Shoutcast.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Description.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // The item is read once into a final local, so the callbacks below use this track
                // even after pendingTrackItem is cleared.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams are queried through StreamMetadataTask unless this URL failed
                    // last time; a known-bad URL shows the dialog with empty stream metadata
                    // straight away.
                    if (item.mediaType.isLiveStream()) {
                        // The item is a live stream. Read the stream metadata unless the URL failed before.
                        if (isNewBadUrl(item.uri)) {
                            pendingTrackItem = item;
                            StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataReady(StreamMetadata streamMetadata) {
                                    showTrackInfo(item, streamMetadata);
                                }

                                @Override
                                public void onMetadataFailed() {
                                    // Recording the failing URL makes the next request for the
                                    // same stream skip the network read.
                                    lastBadUrl = item.uri;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    // The item is a file. Read the metadata from the file itself.
                    pendingTrackItem = item;
                    // The file listener posts its results through handler; an empty title falls
                    // back to the playlist item's title, and the stream-status section is blank.
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataReady(final String title, final String album, final String artist, final String year) {
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = (title != null  &&  title.length() > 0) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onMetadataFailed() {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    };
                    // Assets are opened as folder + "/" + uri when the playlist has a folder, so
                    // folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            String path = (folder != null  &&  !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // shows the item's own details.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any item that is not an asset is read by FileMetadataTask from its URI.
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    metadataTask = fileTask;
                    fileTask.execute(new String[] {item.uri});
                }
                else {
                    // With no pending item, for example after the fetch was cleared, the stale
                    // progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the stored modes each time the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int selectedId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.PlayMode.SEQUENTIAL)
                    selectedId = R.id.shuffle_mode_on;
                MenuItem shuffleChoice = shuffleMenu.findItem(selectedId);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChoice = repeatMenu.findItem(selectedId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1–3 used for the storage permission are mapped to RingtoneManager
        // types. The pending request is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable list, a finished expansion is run again, and a saved list is
     * reloaded if it is under one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio271328_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Restart playlist expansion.
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the playlist.
                long maxAge = 1000 * 60 * 60 * 24;  // One day.
                loadPlaylist(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate reads back is written here; the scroll offset is only captured while the
     * dialog shows, so it is otherwise absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        // lastBadUrl is stored under the key "LastBad7Html", the same key onCreate reads.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo  &&  trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // Save the scroll position.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type from PodcastPreferences is read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to and initialize the Audio Service.
        if (!serviceBound  &&  !serviceBindRequested) {
            // The START intent binds with BIND_AUTO_CREATE, creating the service if needed;
            // serviceBindRequested blocks a second bind until onStop.
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.elnobex.xand.aviao.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.elnobex.xand.aviao.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service on every start, as onStop unbinds it; onServiceConnected then
        // runs the cache sync.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register to receive broadcasts from the Audio Service.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only if onStop has cleared the previous one,
            // so a start never registers it twice.
            IntentFilter serviceFilter = new IntentFilter("com.elnobex.xand.aviao.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.elnobex.xand.aviao.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.elnobex.xand.aviao.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.elnobex.xand.aviao.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.elnobex.xand.aviao.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }

        // Register to receive broadcasts from the SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.elnobex.xand.aviao.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.elnobex.xand.aviao.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter);
        }

        // Register to receive broadcasts from the PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.elnobex.xand.aviao.Audio271328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.elnobex.xand.aviao.Audio271328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.elnobex.xand.aviao.Audio271328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.elnobex.xand.aviao.Audio271328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.elnobex.xand.aviao.Audio271328.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
        }
        // The UI is refreshed at once; onServiceConnected refreshes it again when the binding
        // completes.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves the playlist, cancels the sync, unbinds both services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the list of playlist items.
        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding.
            if (!Audio271328_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is
        // released too.
        if (serviceBound  ||  serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // onStart binds the cache service each time, so it is unbound here whether or not it has
        // connected.
        unbindService(cacheServiceConnection);

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views makes the setters look them up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchHex, int iconHex) {
        // -1 means no swatch color; the controls keep their background and only the icon color is
        // reapplied.
        if (swatchHex != -1) {
            // Recolor the music controls using the swatch color.
            musicControlsColor = swatchHex;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(musicControlsColor);
        }
        applyThemeColors(iconHex);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do when the user leaves the activity.
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * With iconHex -1, the primary color comes from the toolbar theme; if the theme attribute is
     * missing, the previous primary color stays. The secondary color is then derived from the
     * primary and the same theme.
     */
    private void applyThemeColors(int iconHex) {
        // Figure out the main color using the toolbar icon color.
        if (iconHex == -1) {
            // No icon color was given. Get the main color from the toolbar theme.
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                iconHex = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                primaryColor = iconHex;
            }
        }
        else
            primaryColor = iconHex;

        // Derive the secondary color from the main color and the toolbar theme.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), primaryColor);
        }

        // Set the play button image.
        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null)
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Set the pause button image.
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null)
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Color the track title.
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        // Color the current time.
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        // Set the prev button image.
        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null)
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Set the next button image.
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null)
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Tint the shuffle indicator icon.
        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        // Tint the repeat mode indicator icon.
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null)
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        // Color the total time.
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);

    }

    private void cancelBlink() {
        // Does nothing until the time label has been looked up; otherwise it removes the pending
        // tick, marks the task stopped and leaves the label visible.
        if (blinkTask != null  &&  currentTimeView != null) {
            RepeatingTask timer = blinkTask;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time, unless it is already blinking.
    private void startBlink() {
        if (blinkTask != null) {
            RepeatingTask timer = blinkTask;
            // The running flag keeps a second startBlink from posting another tick on top of the
            // first.
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    private boolean isCachedFileAvailable(String filename) {
        // A name that is null or empty counts as missing; otherwise the cache service turns it
        // into a path and the file's existence decides.
        return audioCacheService != null  &&  filename != null  &&  filename.length() > 0
                &&  new File(audioCacheService.getCachePath(filename)).exists();
    }

    private void setAsSound(int trackIndex, int type) {
        // Unlike CacheSyncTask, this needs storage mounted read-write; read-only storage shows the
        // "no external storage" toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the item from the playlist.
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Check for a streaming item. We can't set a live stream as a ringtone.
                    if (item.mediaType.isLiveStream()) {
                        String soundTypeText = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeText);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Check for no telephony on a device such as Wi-Fi-only tablet.
                    else if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type; its results arrive as broadcasts to
                    // SetRingtoneReceiver.
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.elnobex.xand.aviao.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.elnobex.xand.aviao.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.elnobex.xand.aviao.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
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
            String soundTypeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeText) {
        // The label is looked up on first use and cached; onStop does not clear it.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Also records the text in statusText, which decides whether later service text may overwrite
     * it.
     */
    private void setTrackTitle(String text) {
        // Keep track of the original text in case we need to restore it.
        statusText = text;

        // Update the text view if available.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        int typeResource;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResource);
    }

    /**
     * Builds an empty playlist shell, makes it the manager's current playlist, then asks the
     * manager to fill it from the resource arrays and save it to "Audio271328_playlist.json";
     * PLAYLIST_EXPANDED or ERROR ends the animation.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.elnobex.xand.aviao.Audio271328.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271328_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio271328/playlist_754498_391844_271328";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio271328_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271328_track_files);
        expandIntent.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271328_track_titles);
        expandIntent.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271328_track_descriptions);
        expandIntent.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271328_track_types);
        expandIntent.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILENAME", "Audio271328_playlist.json");
        expandIntent.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (playlistRecycler == null)
            return;
        // The adapter is created on first call and updated afterwards, keeping the RecyclerView's
        // adapter tied to the current playlist.
        if (playlistRecycler.getAdapter() == null)
            playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll index comes from this activity's own preferences, written by
        // savePlaybackState, not from the shared audio preferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null  &&  audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, so a paused session of this list is never restarted; the request is
            // dropped either way.
            if (autoPlayTrack >= 0) {
                // Play the requested track if the service is stopped, or paused on another playlist.
                boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !serviceHasPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending)
                    return;
                boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !serviceHasPlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M there is no write-settings permission, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this))
                canWrite= false;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null  &&  telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271328_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // True only when the theme helper reports the "material" theme.
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void startRefreshAnimation() {
        // Expanding the action view shows the item's progress view; without a menu item yet, the
        // request is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null)
            refreshMenuItem.expandActionView();
        // Otherwise, register to show the animation when the action becomes available.
        refreshAnimating = (refreshMenuItem == null);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        refreshAnimating = false;
    }

    /**
     * The manager loads the saved JSON if it is younger than maxAge milliseconds; PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED reports the outcome.
     */
    private void loadPlaylist(long maxAge) {
        String action = "com.elnobex.xand.aviao.Audio271328.PlaylistManager.action.LOAD";
        Intent loadIntent = new Intent(action, null, this, Audio271328_PlaylistManager.class);
        final String filename = "Audio271328_playlist.json";
        loadIntent.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.elnobex.xand.aviao.Audio271328.PlaylistManager.action.SAVE", null, this, Audio271328_PlaylistManager.class);
        final String filename = "Audio271328_playlist.json";
        intent.putExtra("com.elnobex.xand.aviao.PlaylistManager.extra.FILENAME", filename);
        // The manager reads the playlist from its static current playlist, so it is set before the
        // SAVE request starts.
        Audio271328_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this named file, so they are shared by all screens that
        // open it.
        return getSharedPreferences("com.elnobex.xand.aviao.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Records the first fully visible row, 0 when none is; the current track and player
            // state are stored only when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // may be killed.
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on each call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Show the current playback position if the service is playing the list.
            if (audioService != null  &&  isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Timing is only shown once the service is prepared; a -1 duration shows "0:00" as
                // the total.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Update the title unless a custom status text is shown.
                    if (trackTitleView == null  ||  statusText == null  ||  statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int length = audioService.getDuration();
                    String totalTime = "0:00";
                    if (length != -1)
                        totalTime = TimeFormat.format(length);
                    setTotalTime(totalTime);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // The listener is replaced on each refresh; it seeks only for user drags, and only
                // while the service still holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser  &&  audioService != null) {
                            if (isServicePlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Without the service holding this list, the controls reset to an idle state and
                // the rows are repainted to drop any playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                cancelBlink();

                // Repaint the playlist.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True whenever the service holds a playlist that matches this one, whether it is playing,
        // paused or stopped.
        return (audioService != null  &&  playlist != null  &&  playlist.matches(audioService.getPlaylist()));
    }

    private void playTrack(int position) {
        // The current index is set even when nothing will play, so the row highlight moves anyway.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Get the track from the adapter's playlist.
        AudioItem item = null;
        // The item is taken from the adapter's playlist, which can be the service's instance
        // adopted in onServiceConnected.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
        if (adapter != null  &&  adapter.playlist != null)
            item = adapter.playlist.getItem(position);

        // Check if there is an item at the requested position.
        if (item != null  &&  audioService != null) {
            // Play the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnobex.xand.aviao.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is dropped so the next title update looks it up again.
            trackTitleView = null;
            // When the service is not bound, the play intent is also used to bind; otherwise the
            // UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist; in every
        // other case the play button shows.
        boolean isServicePlaying = (isPlaying  &&  isServicePlayingPlaylist());

        // Update the play button.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isServicePlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Update the pause button.
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isServicePlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The stored "PLAYLIST_MODE" value decides the mode, defaulting to SEQUENTIAL; valueOf throws
     * for an unknown stored name. The playlist, service and default fallbacks apply only when the
     * preferences are null.
     */
    private Playlist.PlayMode getShuffleMode() {
        // Check preferences.
        Playlist.PlayMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
            mode = Playlist.PlayMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));

        // Fall back on current playlist (if any).
        if (mode == null) {
            if (playlist != null)
                mode = playlist.playMode;
            else {
                // Fall back on the service.
                if (audioService != null)
                    mode = audioService.getPlaylistMode();
                else {
                    // Default setting.
                    mode = Playlist.PlayMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the mode to this screen's playlist and the service's, updates the indicator,
     * persists the choice and toasts when a message is given; menu callers pass null and get no
     * toast.
     */
    private void setShuffleMode(final Playlist.PlayMode mode, String message) {
        // Set the current playlist.
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE)
                playlist.shuffle();
        }

        // Set the service playlist if present.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;

            // Update the playlist order if shuffling is on.
            if (mode == Playlist.PlayMode.SHUFFLE) {
                // Reuse the UI playlist's order if it has the same size. Otherwise, recreate the order.
                boolean shuffled = false;
                if (playlist != null) {
                    Playlist uiPlaylist = playlist;
                    // The UI's shuffle order is copied when its size fits the service list: 10
                    // entries for 10 service items are copied; 10 for 12 items make the service
                    // shuffle itself. An empty or missing service item list also takes the copy.
                    if (uiPlaylist != null  &&  uiPlaylist.shuffleOrder != null  &&  (servicePlaylist.items == null  ||  servicePlaylist.items.size() == 0  ||  uiPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(uiPlaylist.shuffleOrder);
                        shuffled = true;
                    }
                }
                if (!shuffled)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Send a toast message if the user set a new mode.
        if (message != null  &&  message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Shuffle on uses the primary color and off the secondary; the default case covers any
            // other PlayMode.
            int color = secondaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; as with shuffle, the fallbacks apply only when the
     * preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else {
                // Fall back on the service.
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else {
                    // Default setting.
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * The service gets the mode through setRepeatMode and the playlist through its field; the
     * service's playlist object is not touched directly here, unlike setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the repeat state if there is a service.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Save the mode setting to the playlist if it exists.
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the UI.
        updateRepeatIndicator(mode);

        // Store the changes in the preferences.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Send a toast message if the user set a new mode.
        if (message != null  &&  message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorAttr = R.attr.colorPrimary;
            // OFF returns early with the secondary tint; ONE_TRACK and ALL_TRACKS reach the
            // primary-color filter after the switch.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, colorAttr));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message != null  &&  message.length() > 0) {
            // One Toast is reused and its text replaced, so rapid mode changes show the latest
            // message instead of queuing several.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts to the main thread to swap the progress dialog
     * for the track-info dialog. Stream metadata adds a song line under the title and a five-line
     * status block.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata streamMetadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // Assemble the dialog display strings.
                    String titleText;
                    String albumText = "";
                    String artistText = "";
                    String yearText = "";
                    String shoutcastText = "";
                    String descriptionText = item.description;
                    // The metadata is compared by reference with StreamMetadata.empty(); only a
                    // result that is not that instance adds the stream sections.
                    if (streamMetadata != null  &&  streamMetadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0)
                            titleText = item.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        else
                            titleText = item.title;
                        String statusText;
                        // A non-zero status shows the online text, zero the offline text.
                        if (streamMetadata.status != 0)
                            statusText = getString(R.string.metadata_status_online);
                        else
                            statusText = getString(R.string.metadata_status_offline);
                        String listenersText = getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners);
                        String peakText = getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners);
                        String maxText = getString(R.string.metadata_max_listeners, streamMetadata.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                        // The block joins status, current and unique listeners, peak, maximum and
                        // bitrate lines with the platform line separator.
                        shoutcastText = statusText + lineSeparator + listenersText + lineSeparator + peakText + lineSeparator + maxText + lineSeparator + bitrateText;
                    }
                    else {
                        titleText = item.title;
                    }

                    // Load the strings into the dialog.
                    trackInfoTitle = titleText;
                    trackInfoAlbum = albumText;
                    trackInfoArtist = artistText;
                    trackInfoYear = yearText;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = descriptionText;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void requestSetAsSound(int type, int trackIndex) {
        // Stores the request first, so the rationale dialog and onRequestPermissionsResult can
        // reach it; the type doubles as the permission request code.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check whether to provide an explanation to the user.
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldProvideRationale) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio271328.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // With storage already granted, the type maps straight to a RingtoneManager type and
            // the pending request is cleared.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestSettingsPermission(int type, int trackIndex) {
        // The pending values wait until onActivityResult with code 50 returns from the settings
        // screen; a negative answer or cancel clears them.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Provide an explanation to the user.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Request the permission. The result will be received in onActivityResult().
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly.
                                intent.setData(Uri.parse("package:com.elnobex.xand.aviao"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; back
        // or an outside tap goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private boolean isNewBadUrl(String url) {
        // True for any non-null URL other than the last failing stream, so a null URL is never
        // queried.
        return (url != null  &&  !url.equals(lastBadUrl));
    }

}
