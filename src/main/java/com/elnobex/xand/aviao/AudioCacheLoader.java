/*
 * Runs on the IntentService worker thread, one intent at a time. The result action says which of
 * three outcomes happened, and the reply echoes the file name and the caller's merge flag so a
 * receiver can tell which request it answers.
 */
package com.elnobex.xand.aviao;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new map, registers it with
 * AudioCacheService.putCache under the file name and broadcasts the result.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.elnobex.xand.aviao.extra.FILENAME");
        String action;

        try
        {
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, fileName);
            // Reached only when load finished without an IOException, so a failed read registers
            // nothing.
            AudioCacheService.putCache(fileName, map);
            action = "com.elnobex.xand.aviao.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException ex)
        {
            action = "com.elnobex.xand.aviao.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException ex)
        {
            action = "com.elnobex.xand.aviao.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.elnobex.xand.aviao.extra.FILENAME", fileName);
        result.putExtra("com.elnobex.xand.aviao.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.elnobex.xand.aviao.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
