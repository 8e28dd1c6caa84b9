/*
 * Runs an Android service, both bound and started, that holds one live map of audio downloads
 * keyed by source URI and keeps it in step with the loader, saver, downloader and updater services
 * through local broadcasts. Clients use the AudioCacheApi methods or send action intents.
 * queueDownload starts the downloader, and four inner receivers turn the replies from the other
 * services into map status changes, counter updates and this service's own broadcasts. A count of
 * active downloads keeps the service in the foreground with a progress notification, and when the
 * count reaches zero the map is saved if it changed. Named maps sit in a static table reached
 * through putCache and getCache, and a map is registered there before the saver starts for it.
 * savingFile and loadingFile stop a second save or load of the same name while one is still
 * running.
 */
package com.elnobex.xand.aviao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService is a Bound Service.
 * It handles loading, saving, and deleting a cache map that tracks audio file downloads.
 * It receives broadcasts from FileDownloader to track the status of file downloads.
 * It supports queuing of file downloads for later download.
 * It broadcasts download status through the local broadcast manager.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Handles replies from AudioCacheUpdater, which this service starts for downloads that
     * finished under a map other than the current one. Each reply names the source URI in the KEY
     * extra. Only URIs still in pendingDownloads lower the active count, so a reply for a URI this
     * service is not counting cannot move the count.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // SAVED runs the autoplay intent when asked and re-broadcasts DOWNLOADED whether or
            // not the URI is pending. The pending check only decides whether the counter and the
            // pending set change.
            if ("com.elnobex.xand.aviao.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String from_uri = intent.getStringExtra("com.elnobex.xand.aviao.extra.KEY");

                // A null or empty key is dropped, and nothing is broadcast.
                if ((from_uri != null) && !from_uri.isEmpty())
                {
                    String to_path = intent.getStringExtra("com.elnobex.xand.aviao.extra.PATH");
                    if (intent.getBooleanExtra("com.elnobex.xand.aviao.extra.AUTOPLAY", false))
                    {
                        PendingIntent pending = intent.getParcelableExtra("com.elnobex.xand.aviao.extra.AUTOPLAY_INTENT");
                        if (pending != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent is swallowed so that the pending and
                                // counter bookkeeping below still runs.
                                pending.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // Nothing to do here
                            }
                        }
                    }

                    if (isPending(from_uri))
                    {
                        // pendingDownloads is created lazily and set back to null once it is
                        // empty, so each removal checks it again. isPending already returns false
                        // while it is null.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from_uri, to_path);
                        // With two downloads counted, the first finished reply takes the count to
                        // 1 and nothing more happens. The second takes it to 0, which saves the
                        // map if lastActivityTime is later than lastSaveTime and removes the
                        // foreground notification.
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            // If somehow activeDownloads is less than zero, just reset it to zero and continue
                            activeDownloads = 0;

                            // Save cache if changes have been made
                            saveCacheIfChanged();

                            // Stop the foreground service with Notification
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A URI that is not pending still gets its DOWNLOADED broadcast, so
                        // listeners learn the file is in place, but the counter and pending set
                        // are left alone.
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            }
            else if ("com.elnobex.xand.aviao.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String from_uri = intent.getStringExtra("com.elnobex.xand.aviao.extra.KEY");

                // CANCELLED and ERROR from the updater send no broadcast of their own. They only
                // release the pending slot and the count, and only for a non-empty URI that is
                // still pending.
                if ((from_uri != null) && !from_uri.isEmpty() && isPending(from_uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        // If somehow activeDownloads is less than zero, just reset it to zero and continue
                        activeDownloads = 0;

                        // Save cache if changes have been made
                        saveCacheIfChanged();

                        // Stop the foreground service with Notification
                        stopForeground(true);
                    }
                }
            }
            else if ("com.elnobex.xand.aviao.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String from_uri = intent.getStringExtra("com.elnobex.xand.aviao.extra.KEY");

                // These are the same release steps as for CANCELLED: drop the URI from the pending
                // set, lower the count, and at zero save the map if it changed and leave the
                // foreground.
                if ((from_uri != null) && !from_uri.isEmpty() && isPending(from_uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        // If somehow activeDownloads is less than zero, just reset it to zero and continue
                        activeDownloads = 0;

                        // Save cache if changes have been made
                        saveCacheIfChanged();

                        // Stop the foreground service with Notification
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Work is limited to downloads of the current map: either
     * the AUDIO_CACHE_FILENAME extra names currentFile, or the URI is already tracked in cacheMap.
     * DOWNLOADED of a non-current file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.elnobex.xand.aviao.extra.AUDIO_CACHE_FILENAME");
            // queueDownload stamps each request with currentFile, so a download started under a
            // map that has since been replaced no longer matches here. A missing file name never
            // matches, even when currentFile is empty.
            boolean isCurrentFile = (fileName != null) && fileName.equals(currentFile);

            // DOWNLOADING is called when the Download is initially started
            if ("com.elnobex.xand.aviao.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from_uri = intent.getStringExtra("com.elnobex.xand.aviao.extra.FROM_URI");

                if ((from_uri != null) && !from_uri.isEmpty() && (isCurrentFile || cacheMap.isTracked(from_uri)))
                {
                    String to_path = intent.getStringExtra("com.elnobex.xand.aviao.extra.TO_PATH");

                    // The URI joins the pending set so that later DOWNLOADED, CANCELLED and ERROR
                    // broadcasts for it are treated as counted. Adding a URI that is already
                    // present leaves the set unchanged.
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(from_uri);
                    broadcastDownloading(from_uri, to_path);
                }
            }

            // This starts a new if chain rather than continuing the DOWNLOADING branch. An intent
            // has one action, so at most one of the two chains acts on it.
            if ("com.elnobex.xand.aviao.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from_uri = intent.getStringExtra("com.elnobex.xand.aviao.extra.FROM_URI");

                if ((from_uri != null) && !from_uri.isEmpty())
                {
                    if (isCurrentFile || cacheMap.isTracked(from_uri))
                    {
                        String to_path = intent.getStringExtra("com.elnobex.xand.aviao.extra.TO_PATH");

                        // The entry is marked retained and DOWNLOADED in the current map before
                        // anything is broadcast. The local manager delivers broadcasts later, so a
                        // receiver of DOWNLOADED that calls getItem already sees the new state.
                        cacheMap.setRetained(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.elnobex.xand.aviao.extra.AUTOPLAY", false))
                        {
                            PendingIntent pending = intent.getParcelableExtra("com.elnobex.xand.aviao.extra.AUTOPLAY_INTENT");
                            if (pending != null)
                            {
                                try
                                {
                                    pending.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                    // Nothing to do here
                                }
                            }
                        }

                        // countsDown must be read before the URI is removed from pendingDownloads
                        // below. After the removal isPending returns false, and the count would
                        // not drop for a tracked download that was not stamped with the current
                        // file name.
                        boolean countsDown = isCurrentFile || isPending(from_uri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from_uri, to_path);

                        // Only count down downloads of the current file or ones this service is tracking
                        if (countsDown)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                // If somehow activeDownloads is less than zero, just reset it to zero and continue
                                activeDownloads = 0;

                                // Save cache if changes have been made
                                saveCacheIfChanged();

                                // Stop the foreground service with Notification
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another map are passed on to AudioCacheUpdater, started as a
                    // foreground service. The downloader's extras are copied, then the file name,
                    // KEY and PATH are set; KEY and PATH are the names AudioCacheUpdaterReceiver
                    // reads from the updater's replies.
                    if (!isCurrentFile)
                    {
                        // Send this to the Updater to handle in the background
                        String to_path = intent.getStringExtra("com.elnobex.xand.aviao.extra.TO_PATH");

                        // All three strings must be non-empty. If any is missing, the result is
                        // dropped and no updater starts.
                        if ((fileName != null) && !fileName.isEmpty() && (from_uri != null) && !from_uri.isEmpty() && (to_path != null) && !to_path.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.elnobex.xand.aviao.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.elnobex.xand.aviao.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.elnobex.xand.aviao.extra.KEY", from_uri);
                            updaterIntent.putExtra("com.elnobex.xand.aviao.extra.PATH", to_path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.elnobex.xand.aviao.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from_uri = intent.getStringExtra("com.elnobex.xand.aviao.extra.FROM_URI");

                if ((from_uri != null) && !from_uri.isEmpty() && (isCurrentFile || cacheMap.isTracked(from_uri)))
                {
                    // A missing byte count defaults to 0. Both counts are cast to int for the
                    // notification, so the bar tracks sizes only up to Integer.MAX_VALUE bytes.
                    long progress = intent.getLongExtra("com.elnobex.xand.aviao.extra.PROGRESS_BYTES", 0);
                    long progressMax = intent.getLongExtra("com.elnobex.xand.aviao.extra.TOTAL_BYTES", 0);

                    String to_path = intent.getStringExtra("com.elnobex.xand.aviao.extra.TO_PATH");
                    // The shared builder that queueDownload used for startForeground is changed
                    // and posted again under the same notification id, so the foreground
                    // notification itself shows the progress.
                    String text = "";

                    // Show only the file name part of the path
                    if (to_path != null)
                    {
                        // For a path of /data/audio/track.mp3 the text becomes track.mp3. A path
                        // with only backslashes is cut after its last backslash, and a path with
                        // neither separator is shown whole.
                        text = to_path;
                        int slashAt = to_path.lastIndexOf('/');
                        if (slashAt < 0)
                        {
                            slashAt = to_path.lastIndexOf('\\');
                        }

                        if (slashAt >= 0)
                        {
                            text = to_path.substring(slashAt + 1);
                        }
                    }

                    // Update Foreground Download Notification
                    Notification notification =
                        getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int)progressMax, (int)progress, false)
                            .build();

                    // Send the notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.elnobex.xand.aviao.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from_uri = intent.getStringExtra("com.elnobex.xand.aviao.extra.FROM_URI");

                if ((from_uri != null) && !from_uri.isEmpty() && (isCurrentFile || cacheMap.isTracked(from_uri)))
                {
                    // Any tracked or current-file URI gets the CANCELLED status. As with
                    // DOWNLOADED, the count only drops when the download is stamped with the
                    // current file or is pending.
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.CANCELLED);

                    if (isCurrentFile || isPending(from_uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            // If somehow activeDownloads is less than zero, just reset it to zero and continue
                            activeDownloads = 0;

                            // Save cache if changes have been made
                            saveCacheIfChanged();

                            // Stop the foreground service with Notification
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elnobex.xand.aviao.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from_uri = intent.getStringExtra("com.elnobex.xand.aviao.extra.FROM_URI");

                if ((from_uri != null) && !from_uri.isEmpty() && (isCurrentFile || cacheMap.isTracked(from_uri)))
                {
                    // The map records ERROR first. A non-empty ERROR_MESSAGE is then passed on
                    // with the URI; otherwise a generic ERROR broadcast goes out with an empty
                    // FILE extra.
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.ERROR);

                    String error_message = intent.getStringExtra("com.elnobex.xand.aviao.extra.ERROR_MESSAGE");
                    if ((error_message != null) && (error_message.length() > 0))
                    {
                        broadcastFileError(from_uri, error_message);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // The release steps match the CANCELLED branch: drop the URI from the pending
                    // set and lower the count, saving the map and leaving the foreground at zero.
                    if (isCurrentFile || isPending(from_uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            // If somehow activeDownloads is less than zero, just reset it to zero and continue
                            activeDownloads = 0;

                            // Save cache if changes have been made
                            saveCacheIfChanged();

                            // Stop the foreground service with Notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the save named in savingFile; replies naming any other
     * file are ignored. Each outcome clears savingFile so the next startSaver for that name is not
     * skipped, then starts the load held in queuedFile, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elnobex.xand.aviao.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.elnobex.xand.aviao.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile))
                {
                    // Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
                    // hasChangedSinceSave still reports a change, so the next zero count tries the
                    // save again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(fileName);
                    savingFile = "";

                    if ((queuedFile != null) && (queuedFile.length() > 0))
                    {
                        // startLoader clears queuedFile itself only when it actually starts a
                        // load. The reset here also covers the case where it skipped the request
                        // because that name was already loading.
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.elnobex.xand.aviao.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.elnobex.xand.aviao.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile))
                {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if ((queuedFile != null) && (queuedFile.length() > 0))
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.elnobex.xand.aviao.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.elnobex.xand.aviao.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";

                    if ((queuedFile != null) && (queuedFile.length() > 0))
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. With MERGE_AND_DELETE set, the reply is for another map
     * file that is folded into the live map and then removed from disk. Without it, the reply is
     * for a plain load started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elnobex.xand.aviao.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.elnobex.xand.aviao.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    boolean merge = intent.getBooleanExtra("com.elnobex.xand.aviao.extra.MERGE_AND_DELETE", false);
                    if (!merge)
                    {
                        // A load result for a file that is no longer current is ignored, but
                        // startLoader may request that file again.
                        // selectCache is called with merge set, so entries gathered in memory
                        // while the load ran are kept.
                        if (fileName.equals(currentFile))
                        {
                            selectCache(fileName, true);
                            if (fileName.equals(queuedFile))
                            {
                                queuedFile = "";
                            }

                            // Stamping lastActivityTime makes hasChangedSinceSave true, so the
                            // next zero count or onDestroy writes the selected map back.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // loadingFile is cleared after the LOADED broadcast. A result for a
                            // file that is no longer current only clears the guard, so a later
                            // startLoader for that name is not skipped.
                            loadingFile = "";
                        }
                        else if (fileName.equals(loadingFile))
                        {
                            loadingFile = "";
                        }
                    }
                    else    // Merge and Delete is True
                    {
                        // getCache(fileName) is the Cache to Merge
                        if ((fileName.length() > 0) && !fileName.equals(currentFile))
                        {
                            AudioCacheMap listCache = getCache(fileName);
                            if (listCache != null)
                            {
                                // The loaded map is about to become the live map, so it gets the
                                // service's delete and status listeners first.
                                listCache.deleteListener = mapDeleteListener;
                                listCache.statusListener = statusListener;

                                // The live map's entries are merged into the loaded one. The
                                // loaded map then takes its place and is registered under
                                // currentFile, so the current name now points at the combined
                                // data.
                                if ((listCache != cacheMap) && (cacheMap != null))
                                {
                                    listCache.merge(cacheMap);
                                }
                                cacheMap = listCache;

                                putCache(currentFile, cacheMap);

                                // Delete Merged Cache and Directory
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // empty callback ignores the result.
                                if (file.exists())
                                {
                                    FileDeleteTask deleteTask =
                                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                        {
                                            @Override
                                            public void onDeleteResult(boolean success)
                                            {
                                            }
                                        });

                                    deleteTask.execute(path);
                                }

                                // Since it has been merged and deleted, mark it as not found
                                markNotFound(AudioCacheService.this, fileName);
                                // The name is flagged in preferences so isMarkedNotFound reports
                                // it, and it is taken out of the static table, leaving only
                                // currentFile pointing at the merged map.
                                if ((getCache(fileName) != null) || (caches != null))
                                {
                                    if (caches != null)
                                    {
                                        caches.remove(fileName);
                                    }
                                }

                                lastActivityTime = System.currentTimeMillis();
                                // LOADED is broadcast with the merged file's name, not with
                                // currentFile.
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                }
            }
            else if ("com.elnobex.xand.aviao.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.elnobex.xand.aviao.extra.FILENAME");
                // A cancel only counts for the file in loadingFile. It clears that guard and is
                // re-broadcast as this service's CANCELLED.
                if ((fileName != null) && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.elnobex.xand.aviao.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.elnobex.xand.aviao.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elnobex.xand.aviao.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only recorded in preferences, since there is
                // nothing to merge. For a plain load, a client waiting on loadingFile gets a
                // generic ERROR.
                if (merge)
                {
                    // Mark the file as not found
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    // If it is the currently loading file, indicate an error occurred
                    if ((fileName != null) && fileName.equals(loadingFile))
                    {
                        // On Error, indicate the load is complete as we can't build the map
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.elnobex.xand.aviao.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // On Error, indicate the load is complete as we can't build the map
                String fileName = intent.getStringExtra("com.elnobex.xand.aviao.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elnobex.xand.aviao.extra.MERGE_AND_DELETE", false);
                // A failed merge load leaves the live map and all guards unchanged.
                if (merge)
                {
                    // Do Nothing
                }
                else
                {
                    // If it is the currently loading file, indicate an error occurred
                    if ((fileName != null) && fileName.equals(loadingFile))
                    {
                        // On Error, indicate the load is complete as we can't build the map
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Every broadcast this service sends goes through this manager, and all four receivers are
     * registered on it. Local broadcasts stay inside this process.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so text and progress set on it carry over
     * to later notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of download requests still expected to finish. Every place that lowers it clamps it
     * back to zero, so it never stays negative.
     */
    private int activeDownloads;
    /**
     * URIs whose download is under way. It is null rather than empty: addPendingDownload creates
     * it, and it is reset to null when the last URI leaves.
     */
    private Set<String> pendingDownloads;

    /**
     * Times in milliseconds. The map counts as changed when lastActivityTime is later than
     * lastSaveTime. Both start at 0, so a fresh service reports no change until a status change or
     * a load stamps activity.
     */
    private long lastActivityTime;
    private long lastSaveTime;

    /**
     * Names of the map file being saved or loaded, empty when idle. startSaver and startLoader
     * skip a request for the same name. Both hold null until onCreate sets them to empty.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * Name of the map file the live cacheMap belongs to. It is stamped on every download request
     * and compared against in FileDownloaderReceiver.
     */
    String currentFile = "";
    /**
     * A map file waiting for the current save to end. The saver receiver starts its load once any
     * save reply arrives.
     */
    private String queuedFile = "";
    /**
     * Static, so stored maps are shared by every instance of the service and any code that calls
     * putCache or getCache, and they outlive a destroyed service. The table is created by the
     * first putCache.
     */
    private static Map<String, AudioCacheMap> caches;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheApi.StatusListener clientListener;

    /**
     * Reports a deletion made by the map itself, either as DELETED or as a file error carrying a
     * localized message with the path.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener =
        new AudioCacheMap.MapDeleteListener()
        {
            @Override
            public void onFileDeleted(String from_uri, String to_path, boolean success)
            {
                if (success)
                {
                    broadcastDeleted(from_uri, to_path);
                }
                else
                {
                    broadcastFileError(from_uri, getString(R.string.unable_to_delete_file, to_path));
                }
            }
        };

    /**
     * This field must follow mapDeleteListener because Java runs field initializers in order;
     * placed earlier, the map would get a null listener. statusListener is declared below, so it
     * is only attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * A status change on a map holding this listener stamps lastActivityTime, which marks the map
     * as changed since the last save. It then broadcasts STATUS_CHANGE and forwards the change to
     * clientListener when that is set.
     */
    private AudioCacheApi.StatusListener statusListener =
        new AudioCacheApi.StatusListener()
        {
            @Override
            public void onStatusChanged(String from_uri, CacheItem.CacheState status)
            {
                lastActivityTime = System.currentTimeMillis();

                broadcastStatus(from_uri, status);

                if (clientListener != null)
                {
                    clientListener.onStatusChanged(from_uri, status);
                }
            }
        };

    /**
     * Reads the flag that markNotFound stores in the private AudioCacheService preferences. An
     * empty name returns false without a read. The name must not be null, since length() is called
     * on it.
     */
    static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean notFound = false;

        if (fileName.length() > 0)
        {
            SharedPreferences mPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (mPrefs != null)
            {
                notFound = mPrefs.getBoolean("notfound_" + fileName, false);
            }
        }

        return notFound;
    }

    /**
     * Sets the notfound_ flag for a non-empty name. apply updates the in-memory preferences at
     * once and writes to disk in the background, so isMarkedNotFound sees the flag straight away.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            SharedPreferences mPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (mPrefs != null)
            {
                SharedPreferences.Editor prefEdit = mPrefs.edit();
                if (prefEdit != null)
                {
                    prefEdit.putBoolean("notfound_" + fileName, true);
                    prefEdit.apply();
                }
            }
        }
    }

    /**
     * Each broadcast helper builds an intent with CATEGORY_DEFAULT, so it matches filters that
     * list the default category, and sends it through the local manager.
     */
    private void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.xand.aviao.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.xand.aviao.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.xand.aviao.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.xand.aviao.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.xand.aviao.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.xand.aviao.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the builder once, on the audio_cache channel that onCreate makes on newer systems.
     * Later callers change text and progress on this shared instance.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Stores a map under a non-empty name; a null map removes that name instead. A null or empty
     * name is ignored.
     */
    public static void putCache(String name, AudioCacheMap cache)
    {
        if ((name != null) && (name.length() > 0))
        {
            if (caches == null)
            {
                // ConcurrentHashMap allows reads and writes from several threads. It rejects null
                // keys and values, which the checks here keep out.
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(name, cache);
                }
                else
                {
                    caches.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String name)
    {
        AudioCacheMap cache = null;
        if ((name != null) && (name.length() > 0) && (caches != null))
        {
            cache = caches.get(name);
        }

        return cache;
    }

    /**
     * Writes the live map under currentFile when it changed since the last successful save.
     * startSaver skips the request if currentFile is empty.
     */
    private void saveCacheIfChanged()
    {
        if (hasChangedSinceSave())
        {
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean hasChangedSinceSave()
    {
        return (lastActivityTime > lastSaveTime);
    }

    private void broadcastStatus(String fileName, CacheItem.CacheState state)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.xand.aviao.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.xand.aviao.extra.STATUS", state.name());
        intent.putExtra("com.elnobex.xand.aviao.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastFileError(String fileName, String error_message)
    {
        Intent intent  = new Intent();
        intent.setAction("com.elnobex.xand.aviao.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.xand.aviao.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.elnobex.xand.aviao.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is an empty string rather than absent, unlike broadcastFileError, which
     * names the URI.
     */
    private void broadcastError()
    {
        Intent intent  = new Intent();
        intent.setAction("com.elnobex.xand.aviao.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.xand.aviao.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDeleted(String from_uri, String to_path)
    {
        Intent intent  = new Intent();
        intent.setAction("com.elnobex.xand.aviao.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.xand.aviao.extra.FROM_URI", from_uri);
        intent.putExtra("com.elnobex.xand.aviao.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from_uri, String to_path)
    {
        Intent intent  = new Intent();
        intent.setAction("com.elnobex.xand.aviao.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.xand.aviao.extra.FROM_URI", from_uri);
        intent.putExtra("com.elnobex.xand.aviao.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String from_uri, String to_path)
    {
        Intent intent  = new Intent();
        intent.setAction("com.elnobex.xand.aviao.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.xand.aviao.extra.FROM_URI", from_uri);
        intent.putExtra("com.elnobex.xand.aviao.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the live map under the given name, which may differ from currentFile.
     */
    void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * A save is skipped for an empty name, a null map or a name already being saved. A different
     * name replaces savingFile, so the saver receiver then ignores replies for the earlier name.
     */
    private void startSaver(String fileName, AudioCacheMap sourceCache)
    {
        if ((fileName != null) && (fileName.length() > 0)
            && (sourceCache != null) && !fileName.equals(savingFile))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, sourceCache);        // The sourceCache must be preserved as cacheMap may be overwritten
            saveIntent.putExtra("com.elnobex.xand.aviao.extra.FILENAME", fileName);
            savingFile = fileName;

            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless that name is already loading. A request for
     * another name replaces loadingFile, so replies for the first load no longer match the guard.
     */
    void startLoader(String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (!fileName.equals(loadingFile))
            {
                // Load the Map
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.elnobex.xand.aviao.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(loadIntent);

                if (fileName.equals(queuedFile))
                {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Accepts null: returns false when no set exists or the URI is null.
     */
    final boolean isPending(String from_uri)
    {
        return ((pendingDownloads != null) && (from_uri != null) && pendingDownloads.contains(from_uri));
    }

    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String from_uri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(from_uri);
    }

    /**
     * Makes the named map live. An unknown name gets a new empty map with the service's listeners,
     * registered at once and filled by a loader request. A known name reuses its map and, when
     * mergeWithCurrent is set, first merges the present map into it. currentFile changes in both
     * cases, even while a load is still running.
     */
    void selectCache(String fileName, boolean mergeWithCurrent)
    {
        // Prepare for New
        AudioCacheMap listCache = getCache(fileName);
        if (listCache == null)
        {
            cacheMap = new AudioCacheMap(mapDeleteListener);

            cacheMap.statusListener = statusListener;
            putCache(fileName, cacheMap);
            startLoader(fileName);
        }
        else
        {
            listCache.deleteListener = mapDeleteListener;
            listCache.statusListener = statusListener;

            if (mergeWithCurrent && (cacheMap != null) && (listCache != cacheMap))
            {
                listCache.merge(cacheMap);
            }
            cacheMap = listCache;
        }
        currentFile = fileName;
    }

    // AudioCacheApi for use by clients

    public CacheItem getItem(String from_uri)
    {
        CacheItem item;
        // When cacheMap is null, as after onDestroy, these API methods return an empty item, false
        // or an empty path, or do nothing, instead of failing.
        if (cacheMap != null)
        {
            item = cacheMap.getItem(from_uri);
        }
        else
        {
            item = CacheItem.empty();
        }

        return item;
    }

    public boolean isTracked(String from_uri)
    {
        boolean isIncluded = false;
        if (cacheMap != null)
        {
            isIncluded = cacheMap.isTracked(from_uri);
        }

        return isIncluded;
    }

    public boolean isCached(String from_uri)
    {
        boolean isCached = false;
        if (cacheMap != null)
        {
            isCached = cacheMap.isCached(from_uri);
        }

        return isCached;
    }

    public String getCachePath(String from_uri)
    {
        String to_path = "";
        if (cacheMap != null)
        {
            to_path = cacheMap.getPath(from_uri);
        }

        return to_path;
    }

    public void setRetained(String from_uri, boolean retained)
    {
        if (cacheMap != null)
        {
            cacheMap.setRetained(from_uri, retained);
        }
    }

    public void setStatus(String from_uri, CacheItem.CacheState status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(from_uri, status);
        }
    }

    public void setProgress(String from_uri, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(from_uri, progress);
        }
    }

    /**
     * A plain download: it uses the cached copy when one exists on disk, with no autoplay and no
     * PendingIntent.
     */
    public boolean downloadFile(String from_uri)
    {
        return queueDownload(from_uri, false, false, null);
    }

    // Queue a file for download, optionally ignoring an already cached copy
    public boolean queueDownload(final String from_uri, boolean overwriteExisting, boolean autoplay, PendingIntent pending)
    {
        // success is true when the URI is already pending, already cached on disk, or a download
        // was started. It is false for a null map, an empty URI or unavailable storage.
        boolean success = false;

        // Check to see if the file is already downloading
        if ((isPending(from_uri)))
        {
            // A second request for a URI already in flight starts no download and leaves the
            // counter alone.
            success = true;
        }
        else
        {
            // Ensure an empty Notification is displayed
            Notification notification =
                getNotificationBuilder()
                    .setContentText("")
                    .build();

            // Every request that is not already pending adds one here. The DOWNLOADED, CANCELLED
            // and ERROR handlers, from both the downloader and the updater, take one off again,
            // and a request that starts no download takes it off below. When the count reaches
            // zero, the cache is saved and the service leaves the foreground.
            activeDownloads++;

            // Start the foreground service with Notification
            startForeground(R.id.audio_download_notification, notification);

            // Check to see if file is already downloaded
            if (cacheMap != null)
            {
                // The count was raised and the service put in the foreground before these checks.
                // A request that starts nothing gives the count back at the end.
                if ((from_uri != null) && (from_uri.length() > 0))
                {
                    // overwriteExisting only skips this cached-copy check. The request sent to the
                    // downloader always carries OVERWRITE false.
                    if (!overwriteExisting && cacheMap.isCached(from_uri))
                    {
                        // Already in the Cache, but it must exist in the File System as well
                        String path = cacheMap.getPath(from_uri);
                        // An entry marked cached whose file is gone from disk falls through to a
                        // new download.
                        File found = new File(path);

                        if (found.exists())
                        {
                            // READY plus ALREADY_IN_CACHE point clients at the existing file. No
                            // download starts and no pending entry is made.
                            cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);
                            Intent intent  = new Intent();
                            intent.setAction("com.elnobex.xand.aviao.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.elnobex.xand.aviao.extra.FROM_URI", from_uri);
                            intent.putExtra("com.elnobex.xand.aviao.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(intent);

                            success = true;
                        }
                    }

                    // Not cached, or the cached file is missing, so download it
                    if (!success && StorageChecker.isStorageAvailable())
                    {
                        // The entry is QUEUED before the downloader starts. The downloader's
                        // DOWNLOADING broadcast later moves it to DOWNLOADING.
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.QUEUED);

                        String saveDirectory = cacheMap.getDirectory();
                        File dirFile = new File(saveDirectory);
                        // mkdirs creates any missing parent directories and returns false when
                        // they already exist, so its result is not checked.
                        dirFile.mkdirs();

                        // The map's file name for the entry is stored back on it before the target
                        // path is read for the request.
                        String filePart = cacheMap.getFileName(from_uri);
                        cacheMap.setFileName(from_uri, filePart);

                        Intent downloadIntent =
                            new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.elnobex.xand.aviao.extra.FROM_URI", from_uri);
                        downloadIntent.putExtra("com.elnobex.xand.aviao.extra.TO_PATH", cacheMap.getPath(from_uri));
                        downloadIntent.putExtra("com.elnobex.xand.aviao.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.elnobex.xand.aviao.extra.AUTOPLAY", autoplay);
                        // The current map's name travels with the request and comes back in the
                        // downloader's broadcasts, where it decides between handling the result
                        // here and forwarding it to the updater.
                        downloadIntent.putExtra("com.elnobex.xand.aviao.extra.AUDIO_CACHE_FILENAME", currentFile);

                        downloadIntent.putExtra("com.elnobex.xand.aviao.extra.TIMESTAMP", System.currentTimeMillis());

                        if (pending != null)
                        {
                            downloadIntent.putExtra("com.elnobex.xand.aviao.extra.AUTOPLAY_INTENT", pending);
                        }

                        downloadIntent.putExtra("com.elnobex.xand.aviao.extra.OVERWRITE", false);

                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.elnobex.xand.aviao.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                        startService(downloadIntent);

                        // Marking the URI pending lets the DOWNLOADED, CANCELLED and ERROR
                        // handlers lower the count for it.
                        addPendingDownload(from_uri);
                        success = true;
                    }
                }
            }

            // Already cached, an empty key or no storage: no handler will count this one down
            if (!isPending(from_uri))
            {
                // With no other downloads, a request for a file already on disk raises the count
                // to 1 and lowers it back to 0 here. The map is saved if it changed, and the
                // notification just shown is removed.
                activeDownloads--;

                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;

                    // Save cache if changes have been made
                    saveCacheIfChanged();

                    // Stop the foreground service with Notification
                    stopForeground(true);
                }
            }
        }

        return success;
    }

    /**
     * Returns true whenever the URI is cached, before the background delete finishes; a failure
     * arrives later as a file error broadcast. Returns false for a null map, an empty URI,
     * unavailable storage or an entry that is not cached.
     */
    public boolean deleteCachedFile(final String from_uri)
    {
        boolean success = false;

        // Check to see if file is already cached
        if (cacheMap != null)
        {
            if ((from_uri != null) && (from_uri.length() > 0))
            {
                if (StorageChecker.isStorageAvailable())
                {
                    if (cacheMap.isCached(from_uri))
                    {
                        // Delete it
                        final String path = cacheMap.getPath(from_uri);

                        // A null or empty path still returns true, without changing the entry.
                        if ((path != null) && (path.length() > 0))
                        {
                            File file = new File(path);
                            if (file.exists())
                            {
                                final AudioCacheMap deleteMap = cacheMap;
                                FileDeleteTask deleteTask =
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                    {
                                        @Override
                                        public void onDeleteResult(boolean success)
                                        {
                                            // This callback runs after the delete task finishes,
                                            // so it acts on the map that held the key, even once
                                            // the service has replaced or released it.
                                            if (success)
                                            {
                                                deleteMap.setRetained(from_uri, false);
                                                deleteMap.setStatus(from_uri, CacheItem.CacheState.READY);

                                                // Notify that the file was deleted
                                                broadcastDeleted(from_uri, path);
                                            }
                                            else
                                            {
                                                // Notify that we couldn't delete the file
                                                broadcastFileError(from_uri, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });

                                deleteTask.execute(path);
                            }
                            else
                            {
                                // The file is already gone, so the entry is reset at once and no
                                // DELETED broadcast is sent.
                                cacheMap.setRetained(from_uri, false);
                                cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);
                            }
                        }

                        success = true;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Creates the notification channel and registers the four local receivers once per instance.
     * Each null check stops a receiver from being registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialize Broadcast Manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize Notification Manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // The channel id matches the one given to the notification builder. IMPORTANCE_LOW
            // shows the download notice without sound, and the lights, vibration, badge and lock
            // screen are all turned off.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the AudioCacheMap.audioCacheMapNever value is replaced with a fresh map,
        // so the listener set below goes onto a map of this service's own.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.audioCacheMapNever))
        {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }

        // Attaches the status listener that the field initializer could not give, because
        // statusListener is declared after cacheMap.
        cacheMap.statusListener = statusListener;

        if (fileDownloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.elnobex.xand.aviao.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elnobex.xand.aviao.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elnobex.xand.aviao.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elnobex.xand.aviao.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.xand.aviao.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.elnobex.xand.aviao.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elnobex.xand.aviao.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.xand.aviao.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.elnobex.xand.aviao.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elnobex.xand.aviao.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elnobex.xand.aviao.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.xand.aviao.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.elnobex.xand.aviao.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elnobex.xand.aviao.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.xand.aviao.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches action intents. START and SET_ITEM only start the service. An empty FILENAME on a
     * save or load falls back to currentFile.
     */
    @Override
    public int onStartCommand(Intent incomingIntent, int flags, int startId)
    {
        String action = incomingIntent.getAction();

        if (action.equals("com.elnobex.xand.aviao.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.elnobex.xand.aviao.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = incomingIntent.getStringExtra("com.elnobex.xand.aviao.extra.FILENAME");

            if ((fileName == null) || (fileName.length() == 0))
            {
                if ((currentFile != null) && (currentFile.length() > 0))
                {
                    fileName = currentFile;
                }
            }

            boolean onlyIfChanged = incomingIntent.getBooleanExtra("com.elnobex.xand.aviao.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always runs. With it true, the save runs only
            // when lastActivityTime is later than lastSaveTime.
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.elnobex.xand.aviao.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = incomingIntent.getStringExtra("com.elnobex.xand.aviao.extra.FILENAME");

            // If file name is empty, we are really trying to load the current file name
            if ((fileName == null) || (fileName.length() == 0))
            {
                if ((currentFile != null) && (currentFile.length() > 0))
                {
                    fileName = currentFile;
                }
            }

            startLoader(fileName);
        }
        else if (action.equals("com.elnobex.xand.aviao.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.elnobex.xand.aviao.AudioCache.action.DOWNLOAD"))
        {
            String key = incomingIntent.getStringExtra("com.elnobex.xand.aviao.extra.FROM_URI");
            boolean overwrite = incomingIntent.getBooleanExtra("com.elnobex.xand.aviao.extra.OVERWRITE", false);
            boolean autoplay = incomingIntent.getBooleanExtra("com.elnobex.xand.aviao.extra.AUTOPLAY", false);
            PendingIntent pending = incomingIntent.getParcelableExtra("com.elnobex.xand.aviao.extra.AUTOPLAY_INTENT");
            // The DOWNLOAD action follows the same path as the API call, with overwrite, autoplay
            // and the PendingIntent taken from extras.
            queueDownload(key, overwrite, autoplay, pending);
        }
        else if (action.equals("com.elnobex.xand.aviao.AudioCache.action.DELETE"))
        {
            String key = incomingIntent.getStringExtra("com.elnobex.xand.aviao.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Unregisters the receivers first so no late reply changes state. The map is saved if it
     * changed before cacheMap is set to null, because startSaver reads it. The map may stay in the
     * static table, so its listeners are detached to stop it calling into this destroyed service.
     */
    @Override
    public void onDestroy()
    {
        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Only passes the event on to Service; no download or map state changes when the task is
        // removed.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Only passes the event on to Service; neither the live map nor the static table is trimmed
     * here.
     */
    @Override
    public void onLowMemory()
    {
        // Called when the overall system is running low on memory
        super.onLowMemory();
    }
}
