package com.elnobex.xand.aviao;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that private file and
 * broadcasts the result. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A service started with startForegroundService must call startForeground soon, so it
        // happens here on the main thread before the intent reaches the worker.
        showForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    // Any id apart from AudioCacheService's own notification; the channel is the one it creates
    static void showForeground(Service service, int id)
    {
        // startForeground rejects id 0; the saver uses 2 and the updater 3, so neither replaces
        // the other's notification.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.elnobex.xand.aviao.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String action;

        if (map == null)
        {
            // No map registered under that name: nothing to write
            action = "com.elnobex.xand.aviao.AudioCacheSaver.broadcast.CANCELLED";
        }
        else
        {
            try
            {
                // save holds the map's lock, so setters on other threads cannot change it
                // mid-write.
                map.save(this, fileName);
                action = "com.elnobex.xand.aviao.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException ex)
            {
                action = "com.elnobex.xand.aviao.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.elnobex.xand.aviao.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
