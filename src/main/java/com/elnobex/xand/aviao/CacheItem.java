package com.elnobex.xand.aviao;

/**
 * One entry of an AudioCacheMap: the state of a track and the file it is kept in.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // True while the downloaded file is kept in the cache
    public boolean retained;
    public String filename = "";
    public int progress;

    /**
     * A fresh item: state NONE, not retained, an empty filename and zero progress.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
