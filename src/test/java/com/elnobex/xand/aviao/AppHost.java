package com.elnobex.xand.aviao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for the app under Robolectric: binds and starts its services for real,
 * and decodes media for MediaPlayer.
 */
public class AppHost {
    /** The packaged tones are two seconds long. */
    public static final int TRACK_MILLIS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private int startId;

    public AppHost() {
        // A device with its shared storage mounted, a decoder for every source, and background
        // work (AsyncTask) run as soon as it is started, so run() sees its results.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered before any activity starts, so the activity's bindService calls reach these
        // services.
        bind(new Intent("com.elnobex.xand.aviao.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /** The running instance of a started or bound service, created on first use. */
    public <T extends Service> T service(Class<T> type) {
        // One instance per class for the whole host, shared by binds and started intents.
        if (!running.containsKey(type))
            running.put(type, Robolectric.buildService(type).create().get());
        return type.cast(running.get(type));
    }

    /** Answers binds with this intent with the running service. */
    public void bind(Intent intent) {
        Service service = service(type(intent));
        // onBind is called once here, and every later bind with this intent gets that same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        binds.add(new Intent.FilterComparison(intent));
    }

    /**
     * Delivers each started service intent as Android would, idling the main looper between them,
     * until none is left. Robolectric lists binds among them: those are skipped.
     */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles after each delivery as well, so work a service posts runs before the next intent
        // is taken.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Class<? extends Service> type = type(intent);
            if (binds.contains(new Intent.FilterComparison(intent)))
                continue;
            // Plain services keep one instance across starts. Intent services get a fresh instance
            // per intent, destroyed after it is handled. startId counts across all services.
            if (!IntentService.class.isAssignableFrom(type))
                service(type).onStartCommand(intent, 0, ++startId);
            else if (String.valueOf(intent.getAction()).endsWith(".action.CANCEL"))
                Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
            else
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        }
    }

    /** Ends the running services, as when the app's process ends. */
    public void close() {
        // Only services this host keeps are ended; intent services were already destroyed in
        // run().
        for (Service service : running.values())
            service.onDestroy();
    }

    private static Class<? extends Service> type(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e) {
            // An intent naming a class missing from the test classpath fails the test here.
            throw new IllegalStateException(e);
        }
    }
}
