package com.elnobex.xand.aviao;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY downloaded
 * and retained at PATH in that file's map (loaded from the file if not in memory), saves it and
 * broadcasts the result. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Same foreground rule as AudioCacheSaver, under its own id 3.
        AudioCacheSaver.showForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.elnobex.xand.aviao.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elnobex.xand.aviao.extra.KEY");
        String path = intent.getStringExtra("com.elnobex.xand.aviao.extra.PATH");
        // PATH is required: new File(null) throws NullPointerException.
        File file = new File(path);
        String action;

        if (!file.exists())
        {
            // The downloaded file is gone: there is nothing to record
            action = "com.elnobex.xand.aviao.AudioCacheUpdater.broadcast.CANCELLED";
        }
        else
        {
            try
            {
                // A map in memory is updated in place, so the registered map and the file agree;
                // otherwise a fresh, unregistered map is read from the file.
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null)
                {
                    map = new AudioCacheMap(null);
                    try
                    {
                        map.load(this, fileName);
                    }
                    catch (FileNotFoundException ex)
                    {
                        // No file yet: the map starts empty
                    }
                }

                // Only the name is kept, and getPath rebuilds the full path under the public Music
                // folder. E.g. "/x/song.mp3" stores "song.mp3".
                map.setFileName(key, file.getName());
                map.setRetained(key, true);
                // Status is set last, so a listener told DOWNLOADED already finds the name and the
                // retained flag.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                map.save(this, fileName);
                action = "com.elnobex.xand.aviao.AudioCacheUpdater.broadcast.SAVED";
            }
            catch (IOException ex)
            {
                action = "com.elnobex.xand.aviao.AudioCacheUpdater.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.elnobex.xand.aviao.extra.KEY", key);
        result.putExtra("com.elnobex.xand.aviao.extra.PATH", path);
        // The autoplay flag and pending intent are handed back unchanged; a missing intent stays
        // null.
        result.putExtra("com.elnobex.xand.aviao.extra.AUTOPLAY", intent.getBooleanExtra("com.elnobex.xand.aviao.extra.AUTOPLAY", false));
        PendingIntent pending = intent.getParcelableExtra("com.elnobex.xand.aviao.extra.AUTOPLAY_INTENT");
        result.putExtra("com.elnobex.xand.aviao.extra.AUTOPLAY_INTENT", pending);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
