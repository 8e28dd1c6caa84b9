/*
 * Keeps one CacheItem per track URI in a HashMap guarded by this object's lock. The set methods
 * create a missing entry through getOrAdd, while the read methods leave the map unchanged and fall
 * back to an empty item or a name taken from the URI. save and load stream the whole map to and
 * from a private app file in a fixed field order, and merge copies another map's entries in.
 */
package com.elnobex.xand.aviao;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a track URI to its CacheItem. The methods are synchronized because AudioCacheSaver and
 * AudioCacheUpdater read and write a map on their worker threads.
 */
public class AudioCacheMap
{
    public interface MapDeleteListener
    {
        void onFileDeleted(String from_uri, String to_path, boolean success);
    }

    // Shared sentinel for "no map"
    static final AudioCacheMap audioCacheMapNever = new AudioCacheMap(null);

    MapDeleteListener deleteListener;
    /**
     * Told by setStatus only when a state really changes, while this map's lock is still held.
     */
    AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Not synchronized itself: every caller is a synchronized method of this map, so the lookup
     * and the insert happen under one lock.
     */
    private CacheItem getOrAdd(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }

        return item;
    }

    public synchronized boolean isTracked(String key)
    {
        return items.containsKey(key);
    }

    // A tracked entry whose downloaded file is kept
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.retained;
    }

    public synchronized CacheItem getItem(String key)
    {
        // An untracked key gets a fresh item that is not stored, so changing it does not change
        // the map.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        return getItem(key).state;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state)
    {
        CacheItem item = getOrAdd(key);
        // Setting the same state again is a no-op and does not reach the listener.
        if (item.state != state)
        {
            item.state = state;
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setRetained(String key, boolean retained)
    {
        getOrAdd(key).retained = retained;
    }

    public synchronized void setProgress(String key, int progress)
    {
        getOrAdd(key).progress = progress;
    }

    public synchronized void setFileName(String key, String fileName)
    {
        getOrAdd(key).filename = fileName;
    }

    // The stored file name, or for a key not tracked, the key's last path segment
    public synchronized String getFileName(String key)
    {
        // An empty stored name also falls back to the URI, e.g. a key ending in "/music/track.mp3"
        // gives "track.mp3".
        CacheItem item = items.get(key);
        if ((item != null) && (item.filename != null) && (item.filename.length() > 0))
        {
            return item.filename;
        }

        String name = Uri.parse(key).getLastPathSegment();
        return (name != null) ? name : "";
    }

    public String getDirectory()
    {
        // The trailing separator lets getPath append the file name directly.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + File.separator;
    }

    public String getPath(String key)
    {
        return getDirectory() + getFileName(key);
    }

    // Copies other's entries in; other's entries win
    public void merge(AudioCacheMap other)
    {
        // Copies are taken under other's lock alone and stored under this lock alone, so no thread
        // holds both locks and two maps merging into each other cannot deadlock; the copies also
        // keep later changes to other's items out of this map.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                CacheItem item = entry.getValue();
                CacheItem copy = CacheItem.empty();
                copy.state = item.state;
                copy.retained = item.retained;
                copy.filename = item.filename;
                copy.progress = item.progress;
                copies.put(entry.getKey(), copy);
            }
        }

        synchronized (this)
        {
            items.putAll(copies);
        }
    }

    // Writes this map to the app's private file fileName
    public synchronized void save(Context context, String fileName) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
        {
            // Layout: entry count, then per entry the key, state name, retained flag, file name
            // and progress, the order load reads back. writeUTF throws on null, so each entry
            // needs a file name.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.retained);
                out.writeUTF(item.filename);
                out.writeInt(item.progress);
            }
        }
    }

    // Reads the app's private file fileName into this map
    public synchronized void load(Context context, String fileName) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
        {
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                // Entries already in the map are overwritten field by field, not cleared first,
                // and states are set without telling the status listener.
                CacheItem item = getOrAdd(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.retained = in.readBoolean();
                item.filename = in.readUTF();
                item.progress = in.readInt();
            }
        }
    }
}
