package com.elnobex.xand.aviao;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every interval milliseconds on the main thread while running is set. The caller
 * posts task and sets running to start it, and removes task and clears running to stop it.
 */
public class RepeatingTask {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500;
    public boolean running;
    public final Runnable task;

    public RepeatingTask(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public final void run() {
                runnable.run();
                // Checked after each run, so clearing running from inside the runnable ends the
                // loop without posting again.
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
