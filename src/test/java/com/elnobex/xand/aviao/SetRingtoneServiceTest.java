/*
 * Checks, under Robolectric, that the ringtone service copies a track into the public folder for
 * its sound type, registers the copy in MediaStore, makes it the default for that type and reports
 * the outcome as a local broadcast. listen() records each broadcast action in order in actions.
 * set() runs the service's work synchronously and then idles the main looper, so the list already
 * holds that call's result when set() returns. The test tracks come from assets under FOLDER,
 * given as a relative name, a file copy and an HTTP download.
 */
package com.elnobex.xand.aviao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Passed as the AUDIO_FOLDER extra and also used by asset(), so a relative track name such as
     * tone_a.ogg resolves to the same asset the expected bytes are read from.
     */
    private static final String FOLDER = "Audio271328/playlist_754498_391844_271328";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts empty in each test, since JUnit makes a new instance per test; the receiver appends
     * one entry per broadcast.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.elnobex.xand.aviao.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.elnobex.xand.aviao.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the extras Audio271328.setAsSound puts in. */
    private void set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.elnobex.xand.aviao.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.elnobex.xand.aviao.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.elnobex.xand.aviao.SetRingtoneService.RINGTONE_TYPE", type);
        // create() runs the service's onCreate, and onHandleIntent is then called directly so the
        // work runs on the test thread rather than on the IntentService's worker.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-thread handler, so without this idle the
        // receiver would not yet have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(FOLDER + "/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Each type from another source: asset, local file, http URL. */
    @Test
    public void setsEachTypeFromEachSource() throws Exception {
        byte[] toneB = asset("tone_b.ogg");
        byte[] toneC = asset("tone_c.ogg");
        File local = new File(app.getFilesDir(), "tone_b.ogg");
        Files.write(local.toPath(), toneB);
        // Port 0 lets the system pick a free port, which is read back for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone_c.ogg", exchange -> {
            exchange.sendResponseHeaders(200, toneC.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(toneC);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone_c.ogg";
            // Each row holds the sound type, the uri handed to the service, the expected public
            // folder and the MediaStore flag column that must be set.
            Object[][] cases = {
                {RingtoneManager.TYPE_RINGTONE, "tone_a.ogg", Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {RingtoneManager.TYPE_NOTIFICATION, local.getPath(), Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {RingtoneManager.TYPE_ALARM, url, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM},
            };
            for (int i = 0; i < cases.length; i++) {
                int type = (Integer)cases[i][0];
                String uri = (String)cases[i][1];
                set(new AudioItem(uri, "Tone " + i, null, AudioItem.MediaType.FILE), type);
                // Each successful call adds exactly one action, so entry i belongs to case i.
                assertEquals("com.elnobex.xand.aviao.SetRingtoneService.RINGTONE_SET", actions.get(i));

                // The default is the MediaStore entry of the copy, marked as that kind of sound.
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
                // The order fixes the indexes read below: 0 path, 1 title, 2 MIME type, 3 flag.
                String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, (String)cases[i][3]};
                try (Cursor c = app.getContentResolver().query(sound, columns, null, null, null)) {
                    assertTrue(c.moveToFirst());
                    // The public folder: Robolectric's getExternalStoragePublicDirectory is not
                    // under its getExternalStorageDirectory, as a device's is; MediaStore uses the latter.
                    File copy = new File(c.getString(0));
                    assertEquals(new File(Environment.getExternalStorageDirectory(), (String)cases[i][2]), copy.getParentFile());
                    // The last path segment is tone_a.ogg, tone_b.ogg and tone_c.ogg for the three
                    // cases, each naming the asset whose bytes that source held, so one comparison
                    // checks all three sources.
                    assertArrayEquals(asset(Uri.parse(uri).getLastPathSegment()), Files.readAllBytes(copy.toPath()));
                    assertEquals("Tone " + i, c.getString(1));
                    assertEquals("audio/ogg", c.getString(2));
                    assertEquals(1, c.getInt(3));
                }
            }
        }
        finally {
            // In finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void unreadableTrackIsAnErrorAndSetsNothing() {
        set(new AudioItem("missing.ogg", "Missing", null, AudioItem.MediaType.FILE), RingtoneManager.TYPE_RINGTONE);
        // missing.ogg is not among the assets, so only ERROR is sent, no default is written and
        // the external audio table stays empty.
        assertEquals(List.of("com.elnobex.xand.aviao.SetRingtoneService.ERROR"), actions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
