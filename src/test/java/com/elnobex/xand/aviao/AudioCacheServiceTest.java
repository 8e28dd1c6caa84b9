/*
 * Drives AudioCacheService through Robolectric service lifecycles. Each test sends DOWNLOAD,
 * DELETE or SAVE_CACHE intents to one service. runStarted then runs, one at a time on the test
 * thread, each IntentService started so far (such as FileDownloader, AudioCacheSaver and
 * AudioCacheLoader), idling the main looper so their local broadcasts reach the service. A
 * loopback HttpServer answers with a body, content type and status chosen from the request path,
 * and records the Accept header. setUp clears the static caches, and tearDown destroys every
 * service it built. The two latches hold a "slow" download halfway so a CANCEL can arrive while it
 * runs.
 */
package com.elnobex.xand.aviao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService driven as Android would, with its helper services and a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X is the prefix that every extra key shares, as in X + "FROM_URI".
     */
    private static final String X = "com.elnobex.xand.aviao.extra.";
    /**
     * A second cache name, used as the activity's private cache file that gets merged into the
     * shared one.
     */
    private static final String OWN = "Audio271328_cache.dat";

    /**
     * Counted down by the server once half of a slow body is written; the test waits on it before
     * cancelling.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Holds the server's slow handler until the test has sent CANCEL; tearDown also counts it down
     * so a waiting handler finishes.
     */
    private final CountDownLatch go = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; holds
     * the Accept header of the latest request.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;
    /**
     * Every service made by newService, so tearDown can destroy each one.
     */
    private final List<AudioCacheService> services = new ArrayList<>();

    /**
     * Repeats the path 3000 times, so each track has a known, distinct body: "/a.mp3" (6 chars)
     * gives 18000 bytes.
     */
    private static byte[] body(String path) {
        return path.repeat(3000).getBytes();
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Putting null under each name drops cache maps that earlier tests left in static state,
        // so every test starts from disk.
        for (String name : new String[] {"audio_cache.dat", "other.dat", OWN})
            AudioCacheService.putCache(name, null);

        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Paths containing "page" answer as HTML, so the service sees a non-audio type; every
            // other path answers as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] data = body(path);
            // A "404" path still sends the full body, so the failure can come only from the status
            // code.
            exchange.sendResponseHeaders(path.contains("404") ? 404 : 200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.contains("slow")) {
                    // Half now, the rest once the test has sent its CANCEL
                    out.write(data, 0, data.length / 2);
                    out.flush();
                    sent.countDown();
                    // Waits at most 5 seconds, so a test that never releases go cannot block the
                    // handler for good.
                    go.await(5, TimeUnit.SECONDS);
                    // The second write covers an odd length too: for "/slow.mp3" (27000 bytes) the
                    // halves are 13500 and 13500.
                    out.write(data, data.length / 2, data.length - data.length / 2);
                } else {
                    out.write(data);
                }
            } catch (InterruptedException | java.io.IOException ex) {
                // The client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        app = RuntimeEnvironment.getApplication();
        service = newService();
        // As the player screen opens the shared cache on bind; its loader finds no file yet
        service.selectCache("audio_cache.dat", false);
        // Runs the loader that selectCache started before any test queues work, so its result
        // cannot land in the middle of a test.
        runStarted();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: a live service would take later tests' broadcasts
        for (AudioCacheService created : services)
            created.onDestroy();
        go.countDown();
        server.stop(0);
    }

    private AudioCacheService newService() {
        // create() runs the service's onCreate; get() returns the instance without sending it a
        // start command.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(created);
        return created;
    }

    private void idle() {
        // Runs every task already posted to the main looper, which delivers queued local
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 10 ms apart (about 5 seconds), idling the main looper between
     * checks so results posted there arrive, then fails if the condition never held.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Plays Android's part: runs each service started so far, in order. */
    private void runStarted() throws Exception {
        Intent intent;
        // Each startService call leaves an intent here; handling one may start another, which a
        // later pass of the loop picks up.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The class to run comes from the intent's component; asSubclass throws
            // ClassCastException for anything that is not an IntentService.
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // handleIntent runs onHandleIntent synchronously on this thread, and idle then
            // delivers what it broadcast before the next intent runs.
            Robolectric.buildIntentService(type, intent).create().handleIntent();
            idle();
        }
    }

    private void download(String uri) {
        // Calls onStartCommand directly with startId 1; any helper service it starts waits for
        // runStarted.
        service.onStartCommand(new Intent("com.elnobex.xand.aviao.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
    }

    @Test
    public void downloadOfTwoTracksKeepsBothFilesAndSavesTheCache() throws Exception {
        String[] uris = {base + "a.mp3", base + "b.mp3"};
        for (String uri : uris)
            download(uri);
        runStarted();

        for (String uri : uris) {
            File file = new File(service.getCachePath(uri));
            // The file named a.mp3 must hold the body served for "/a.mp3"; the other file must
            // hold the body served for "/b.mp3".
            assertArrayEquals(body(file.getName().equals("a.mp3") ? "/a.mp3" : "/b.mp3"), Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
            assertTrue(service.getItem(uri).retained);
        }
        // The field keeps only the last request's header, which is the b.mp3 download.
        assertEquals("audio/*", accept);
        // A non-empty audio_cache.dat in the app's files shows that the service saved its cache
        // after the downloads.
        assertTrue(app.getFileStreamPath("audio_cache.dat").length() > 0);
    }

    @Test
    public void htmlAnswerOr404EndsInErrorWithNoFileKept() throws Exception {
        String[] uris = {base + "page.mp3", base + "404.mp3"};
        List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.elnobex.xand.aviao.AudioCache.broadcast.ERROR");
        // An intent filter rejects any intent carrying a category the filter lacks, so
        // CATEGORY_DEFAULT is added to match the broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        for (String uri : uris)
            download(uri);
        runStarted();

        // errors.get(i) pairs with uris[i] because runStarted handles the two downloads one at a
        // time, in the order they were requested.
        for (int i = 0; i < uris.length; i++) {
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uris[i]).state);
            assertFalse(new File(service.getCachePath(uris[i])).exists());
            // Listeners learn which track failed, and why
            assertEquals(uris[i], errors.get(i).getStringExtra(X + "FILE"));
            assertTrue(errors.get(i).getStringExtra(X + "ERROR_MESSAGE").endsWith(uris[i]));
        }
    }

    @Test
    public void requestsThatStartNoDownloadLeaveTheForeground() throws Exception {
        String uri = base + "a.mp3";
        download(uri);
        runStarted();

        // Already on disk, then an empty key: neither starts a download
        for (String again : new String[] {uri, ""}) {
            download(again);
            // Checked after each request: the service leaves the foreground even though no
            // download started.
            assertTrue(shadowOf(service).isForegroundStopped());
        }
        // A later download still ends the foreground and saves
        app.deleteFile("audio_cache.dat");
        download(base + "b.mp3");
        runStarted();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        download(uri);
        // The downloader's intent is taken by hand rather than through runStarted, so it can run
        // on its own thread while the test sends CANCEL.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Half the body has arrived; idling delivers the downloader's broadcasts so the item reads
        // DOWNLOADING.
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(uri).state);

        // As the player screen sends it
        downloader.onStartCommand(new Intent("com.elnobex.xand.aviao.FileDownloader.action.CANCEL")
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // The server finishes its body only after the cancel, so the worker is still mid-read when
        // CANCEL lands.
        go.countDown();
        // The join is capped at 5 seconds, so a stuck worker fails the assertions instead of
        // hanging the run.
        worker.join(5000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String uri = base + "a.mp3";
        download(uri);
        runStarted();
        File file = new File(service.getCachePath(uri));
        assertTrue(file.exists());

        service.onStartCommand(new Intent("com.elnobex.xand.aviao.AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
        // DELETE completes off the test thread, so the test polls until retained clears before
        // checking the file.
        await(() -> !service.getItem(uri).retained);

        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedStillResetsTheItem() throws Exception {
        String uri = base + "a.mp3";
        download(uri);
        runStarted();
        File file = new File(service.getCachePath(uri));

        // The deletion is begun and the service destroyed at once, so it finishes with no live
        // service.
        service.deleteCachedFile(uri);
        service.onDestroy();
        // Removing the service keeps tearDown from destroying it a second time.
        services.remove(service);
        // The item is read through the static cache, which outlives the destroyed service.
        await(() -> !AudioCacheService.getCache("audio_cache.dat").getItem(uri).retained);
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsTheSameItemsInAFreshService() throws Exception {
        String uri = base + "c.mp3";
        // One item sets every field that is saved and a second sets only a status, so the reload
        // checks each field.
        service.setStatus(uri, CacheItem.CacheState.PAUSED);
        service.setRetained(uri, true);
        service.setProgress(uri, 4321);
        service.cacheMap.setFileName(uri, "c.mp3");
        service.setStatus(base + "d.mp3", CacheItem.CacheState.QUEUED);
        // FILENAME points the save at other.dat, apart from the shared audio_cache.dat; runStarted
        // then runs the saver.
        service.onStartCommand(new Intent("com.elnobex.xand.aviao.AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "other.dat"), 0, 2);
        runStarted();
        service.onDestroy();
        services.remove(service);
        // Dropping the static entry makes the fresh service read other.dat from disk instead of
        // reusing the map in memory.
        AudioCacheService.putCache("other.dat", null);

        AudioCacheService fresh = newService();
        fresh.selectCache("other.dat", false);
        runStarted();

        CacheItem item = fresh.getItem(uri);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertTrue(item.retained);
        assertEquals(4321, item.progress);
        assertEquals("c.mp3", item.filename);
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getItem(base + "d.mp3").state);
    }

    @Test
    public void mergeAndDeleteFoldsThePrivateFileIn() throws Exception {
        String own = base + "own.mp3";
        String shared = base + "shared.mp3";
        // The activity's private cache file, written by the saver
        AudioCacheMap ownMap = new AudioCacheMap(null);
        ownMap.setStatus(own, CacheItem.CacheState.DOWNLOADED);
        ownMap.setStatus(shared, CacheItem.CacheState.QUEUED);
        AudioCacheService.putCache(OWN, ownMap);
        // The saver writes the private map to disk, and the static entry is then dropped so only
        // the file carries it.
        Robolectric.buildIntentService(AudioCacheSaver.class, new Intent().putExtra(X + "FILENAME", OWN)).create().handleIntent();
        AudioCacheService.putCache(OWN, null);
        // The shared cache gives the common item a different state, to see which state the merge
        // keeps.
        service.setStatus(shared, CacheItem.CacheState.PAUSED);

        // As the player screen starts it on bind
        service.startService(new Intent(service, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", OWN).putExtra(X + "MERGE_AND_DELETE", true));
        runStarted();
        // The private file is deleted after the merge, off the test thread, so the test polls for
        // it.
        await(() -> !app.getFileStreamPath(OWN).exists());

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(own).state);
        // The common item keeps the shared cache's PAUSED rather than the private file's QUEUED.
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem(shared).state);
        assertTrue(AudioCacheService.isMarkedNotFound(app, OWN));
        assertNull(AudioCacheService.getCache(OWN));
    }
}
