/*
 * Runs Audio271328_PlaylistManager jobs (EXPAND, SAVE, LOAD and CANCEL) by calling onHandleIntent
 * directly, and checks both the local broadcasts each job sends and the static current playlist
 * and status it leaves behind. bare builds the packaged list with no tracks, and expandJob fills
 * it from resource arrays; AudioServiceTest reuses these to play the screen's part. A receiver
 * registered before each test collects every manager broadcast, and broadcasts() turns them into
 * short names and clears them. SlowManager stalls a file read so that a CANCEL can arrive in the
 * middle of a LOAD.
 */
package com.elnobex.xand.aviao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both the asset folder and, as the expand test asserts, the id of the expanded list.
     */
    static final String PATH = "Audio271328/playlist_754498_391844_271328";
    static final String FILE = "Audio271328_playlist.json";
    /**
     * The manager's extra-key prefix, unlike the service's "extra." prefix.
     */
    static final String X = "com.elnobex.xand.aviao.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();

    /** The packaged list as the screen builds it bare for the manager to expand. */
    static Playlist bare(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = PATH;
        builder.activityClassName = "Audio271328";
        // No tracks are set; FROM_RESOURCES marks the list to be filled from the arrays of the
        // class named above.
        builder.expandState = Playlist.Builder.ExpandState.FROM_RESOURCES;
        return builder.build();
    }

    static Intent job(String action) {
        // An action is the manager's prefix plus "action." and the job name; every job names FILE
        // unless a test overrides it.
        Intent intent = new Intent(Audio271328_PlaylistManager.getActionPrefix() + "action." + action);
        return intent.putExtra(X + "FILENAME", FILE);
    }

    static Intent expandJob() {
        // The four parallel arrays of the packaged list; SAVE_AFTER_EXPANDING is why
        // PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED.
        return job("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio271328_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio271328_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio271328_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio271328_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(Audio271328_PlaylistManager.getActionPrefix() + "broadcast." + name);
        // A filter rejects any intent carrying a category it lacks, so CATEGORY_DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The broadcasts since the last call, as "NAME" or "NAME:STATUS". */
    List<String> broadcasts() {
        // Idling first delivers broadcasts the manager has queued but not yet sent.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(X + "STATUS");
            // Drops everything up to "broadcast.", so an ERROR broadcast with STATUS ERROR_SAVING
            // becomes "ERROR:ERROR_SAVING".
            names.add(intent.getAction().replaceFirst(".*broadcast\\.", "") + (status != null ? ":" + status : ""));
        }
        received.clear();
        return names;
    }

    @Test
    public void expandBroadcastsAndSavesTheExpandedList() throws Exception {
        Audio271328_PlaylistManager manager = Robolectric.buildIntentService(Audio271328_PlaylistManager.class).create().get();
        Audio271328_PlaylistManager.setCurrentPlaylist(bare(app));
        manager.onHandleIntent(expandJob());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        Playlist expanded = Audio271328_PlaylistManager.getCurrentPlaylist();
        assertEquals(PATH, expanded.id);
        assertEquals("tone_c.ogg", expanded.getItem(2).uri);
        assertEquals(3, expanded.size());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        // The saved file loads back to the same items as the list in memory.
        assertEquals(expanded.items, new Playlist(file, app).items);
        assertEquals(PlaylistStatus.SAVED, Audio271328_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveAndLoadReportEachOutcome() throws Exception {
        Audio271328_PlaylistManager manager = Robolectric.buildIntentService(Audio271328_PlaylistManager.class).create().get();
        // SAVE with no current playlist fails with ERROR_SAVING.
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(job("SAVE"));
        assertEquals(List.of("ERROR:ERROR_SAVING"), broadcasts());

        Playlist saved = bare(app);
        saved.items.add(new AudioItem("tone_a.ogg", "A", null, AudioItem.MediaType.FILE));
        Audio271328_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(job("SAVE"));
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());

        // Without MAX_AGE_MILLISECS a file is fresh for 24 hours.
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(job("LOAD"));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertEquals(saved.items, Audio271328_PlaylistManager.getCurrentPlaylist().items);

        // Sleeping 10 ms makes the file older than the 5 ms MAX_AGE given next, so the load
        // reports STALE.
        Thread.sleep(10);
        manager.onHandleIntent(job("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 5L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), broadcasts());
        // putExtra replaces the FILENAME that job set, so this load looks for a file that does not
        // exist.
        manager.onHandleIntent(job("LOAD").putExtra(X + "FILENAME", "missing.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts());
    }

    /** Blocks in the first read of a playlist file until the test lets it go on. */
    public static class SlowManager extends Audio271328_PlaylistManager {
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            return new FileInputStream(getFileStreamPath(name)) {
                @Override
                public int read(byte[] b) throws IOException {
                    reading.countDown();
                    try {
                        // Waits with no timeout: if the test never counts down release, the
                        // reading thread blocks for good.
                        release.await();
                    }
                    catch (InterruptedException e) {
                        // Turns an interrupt into the IOException that read may throw.
                        throw new IOException(e);
                    }
                    return super.read(b);
                }
            };
        }
    }

    @Test
    public void cancelStopsTheRunningAndQueuedJobs() throws Exception {
        final SlowManager manager = Robolectric.buildIntentService(SlowManager.class).create().get();
        Audio271328_PlaylistManager.setCurrentPlaylist(bare(app));
        // SAVE writes a file for the LOAD to read; broadcasts() then discards its broadcast.
        manager.onHandleIntent(job("SAVE"));
        broadcasts();
        Thread worker = new Thread(() -> manager.onHandleIntent(job("LOAD")));
        worker.start();
        // Waits until the LOAD is blocked inside read, so the CANCEL below lands mid-job.
        manager.reading.await();
        manager.onStartCommand(job("CANCEL"), 0, 2);
        // The read resumes only after the cancel, so the job goes on knowing it was cancelled.
        manager.release.countDown();
        worker.join();
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), broadcasts());
        // A job queued behind the cancelled one is cancelled too.
        manager.onHandleIntent(expandJob());
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), broadcasts());
    }
}
