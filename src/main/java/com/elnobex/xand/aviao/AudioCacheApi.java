/*
 * Every query and update is keyed by the track's source URI, passed as from_uri, and
 * StatusListener hands back that same key with the new CacheState, so a client can match a change
 * to the item it asked about.
 */
package com.elnobex.xand.aviao;

import android.app.PendingIntent;

/**
 * The calls a client makes on AudioCacheService once bound.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String from_uri, CacheItem.CacheState status);
    }

    CacheItem getItem(String from_uri);

    boolean isTracked(String from_uri);

    boolean isCached(String from_uri);

    String getCachePath(String from_uri);

    void setRetained(String from_uri, boolean retained);

    void setStatus(String from_uri, CacheItem.CacheState status);

    void setProgress(String from_uri, int progress);

    boolean downloadFile(String from_uri);

    boolean queueDownload(String from_uri, boolean overwriteExisting, boolean autoplay, PendingIntent pending);

    boolean deleteCachedFile(String from_uri);
}
