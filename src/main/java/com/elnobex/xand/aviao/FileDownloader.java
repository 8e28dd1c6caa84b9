/*
 * Runs each download request on the service's single worker thread, while cancel requests arrive
 * on the main thread. onStartCommand writes the cancel time for a URI into cancelTimes, and
 * onHandleIntent reads that map before connecting and again after every read, so a running
 * transfer sees a cancel without waiting for the queue. A request that goes ahead passes the HTTP
 * status and MIME-type checks, then streams to the target file. Every outcome is announced by
 * result(), which copies the request's extras onto the reply, and broadcast(), which keeps it
 * inside the app.
 */
package com.elnobex.xand.aviao;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one intent at a time, broadcasting DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR. A failed or cancelled download keeps no file.
 */
public class FileDownloader extends IntentService
{
    // Time of the latest CANCEL for each FROM_URI. A download queued at or before it is stopped.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        // The name given to super names the worker thread IntentService creates.
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, before the queue, so it reaches the download that is running. The
     * intent still goes to the queue, where onHandleIntent ignores it, so the service stops only
     * when the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && "com.elnobex.xand.aviao.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String from_uri = intent.getStringExtra("com.elnobex.xand.aviao.extra.FROM_URI");
            if (from_uri != null)
            {
                // A cancel without TIMESTAMP counts from now, so it stops every download of that
                // URI already queued; a later cancel for the same URI replaces the earlier time.
                cancelTimes.put(from_uri, intent.getLongExtra("com.elnobex.xand.aviao.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a cancel at 1000 stops requests stamped 1000 or earlier, while one stamped 1500
     * still runs. A URI that was never cancelled has no entry and is never stopped.
     */
    private boolean isCancelled(String from_uri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(from_uri);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents and CANCEL intents do no work here; a CANCEL has already taken effect in
        // onStartCommand.
        if ((intent == null) || "com.elnobex.xand.aviao.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }

        String from_uri = intent.getStringExtra("com.elnobex.xand.aviao.extra.FROM_URI");
        String to_path = intent.getStringExtra("com.elnobex.xand.aviao.extra.TO_PATH");
        // A request without TIMESTAMP counts as 0, so any cancel recorded for its URI stops it.
        long timestamp = intent.getLongExtra("com.elnobex.xand.aviao.extra.TIMESTAMP", 0);
        File file = new File(to_path);
        // Checked before connecting: a request cancelled while queued sends only CANCELLED, with
        // no DOWNLOADING and no file opened.
        boolean cancelled = isCancelled(from_uri, timestamp);
        String error = null;

        if (!cancelled)
        {
            broadcast(result(intent, "com.elnobex.xand.aviao.FileDownloader.broadcast.DOWNLOADING"));

            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection)new URL(from_uri).openConnection();
                String accept = intent.getStringExtra("com.elnobex.xand.aviao.extra.ACCEPT_HEADER");
                if (accept != null)
                {
                    connection.setRequestProperty("Accept", accept);
                }

                int code = connection.getResponseCode();
                String type = connection.getContentType();
                // Keeps only the media type, lowercased, so "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg" against the unacceptable list.
                String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elnobex.xand.aviao.extra.UNACCEPTABLE_MIME_TYPES");

                // Any status outside 200 to 299 that reaches here is an error; the body is not
                // read and no file is opened.
                if ((code < 200) || (code >= 300))
                {
                    error = "HTTP " + code + ": " + from_uri;
                }
                else if ((unacceptable != null) && unacceptable.contains(mimeType))
                {
                    error = "Unacceptable type " + mimeType + ": " + from_uri;
                }
                else
                {
                    // getContentLengthLong gives -1 when the length is unknown; it becomes 0, so
                    // listeners see TOTAL_BYTES 0 for an unknown size.
                    long total = Math.max(connection.getContentLengthLong(), 0);
                    long bytes = 0;
                    long lastProgress = 0;
                    byte[] buffer = new byte[8192];
                    int count;

                    // Opening the FileOutputStream creates or truncates the target;
                    // try-with-resources closes both streams before the delete below.
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
                    {
                        while ((count = in.read(buffer)) != -1)
                        {
                            // Checked after each read and before writing, so the chunk just read
                            // is dropped and the loop ends within one read of a cancel.
                            if (isCancelled(from_uri, timestamp))
                            {
                                cancelled = true;
                                break;
                            }

                            out.write(buffer, 0, count);
                            bytes += count;

                            // At most two PROGRESS broadcasts a second
                            long now = System.currentTimeMillis();
                            // lastProgress starts at 0, so the first chunk always broadcasts. With
                            // chunks at 0, 200 and 600 ms after it, only the 600 ms chunk
                            // broadcasts again. There is no PROGRESS after the loop, so the last
                            // bytes may not be reported before DOWNLOADED.
                            if (now - lastProgress >= 500)
                            {
                                lastProgress = now;
                                broadcast(result(intent, "com.elnobex.xand.aviao.FileDownloader.broadcast.PROGRESS")
                                    .putExtra("com.elnobex.xand.aviao.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.elnobex.xand.aviao.extra.TOTAL_BYTES", total));
                            }
                        }
                    }
                }
            }
            catch (IOException ex)
            {
                // Covers failures to connect, to read the status, to open the file, or to read or
                // write the body; the text goes out as ERROR_MESSAGE.
                error = ex.toString();
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }

            // Removes the partial file. On a status or type error this also deletes any file
            // already at TO_PATH, although this request never opened it.
            if (cancelled || (error != null))
            {
                file.delete();
            }
        }

        // When both are set, CANCELLED is reported and not ERROR.
        if (cancelled)
        {
            broadcast(result(intent, "com.elnobex.xand.aviao.FileDownloader.broadcast.CANCELLED"));
        }
        else if (error != null)
        {
            broadcast(result(intent, "com.elnobex.xand.aviao.FileDownloader.broadcast.ERROR")
                .putExtra("com.elnobex.xand.aviao.extra.ERROR_MESSAGE", error));
        }
        else
        {
            broadcast(result(intent, "com.elnobex.xand.aviao.FileDownloader.broadcast.DOWNLOADED"));
        }
    }

    // A broadcast echoing the request's extras
    private Intent result(Intent request, String action)
    {
        Intent intent = new Intent(action);
        // Every category on an intent must appear in a receiver's IntentFilter, so receivers must
        // list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the request lets a receiver tell which download a reply belongs to and pass
        // autoplay on to whoever plays the file.
        intent.putExtra("com.elnobex.xand.aviao.extra.FROM_URI", request.getStringExtra("com.elnobex.xand.aviao.extra.FROM_URI"));
        intent.putExtra("com.elnobex.xand.aviao.extra.TO_PATH", request.getStringExtra("com.elnobex.xand.aviao.extra.TO_PATH"));
        intent.putExtra("com.elnobex.xand.aviao.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.elnobex.xand.aviao.extra.AUDIO_CACHE_FILENAME"));
        // A missing AUTOPLAY is passed on as false, and a missing AUTOPLAY_INTENT as null.
        intent.putExtra("com.elnobex.xand.aviao.extra.AUTOPLAY", request.getBooleanExtra("com.elnobex.xand.aviao.extra.AUTOPLAY", false));
        PendingIntent pending = request.getParcelableExtra("com.elnobex.xand.aviao.extra.AUTOPLAY_INTENT");
        intent.putExtra("com.elnobex.xand.aviao.extra.AUTOPLAY_INTENT", pending);
        return intent;
    }

    private void broadcast(Intent intent)
    {
        // Delivered only to receivers registered with LocalBroadcastManager in this process;
        // receivers registered with the system do not see these.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
