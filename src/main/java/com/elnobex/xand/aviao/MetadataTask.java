package com.elnobex.xand.aviao;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that read a track's info off the main thread. Results reach the listener
 * on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onMetadataReady(String title, String album, String artist, String year);

        void onMetadataFailed();
    }

    /** Points the retriever at the source; the file and asset tasks override it. */
    void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException {
    }

    /** Title, album, artist and year of the source, or null when it cannot be read. */
    String[] readTags(Params source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The base setDataSource does nothing, so a subclass that does not override it leaves
            // the retriever without a source.
            setDataSource(retriever, source);
            // deliver reads this order by index. Any entry may be null when that tag is missing.
            return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        }
        catch (RuntimeException | IOException e) {
            // Errors from the retriever, such as an unreadable source, come back as null rather
            // than being thrown.
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                // Caught on its own, so a failing release cannot replace the result already
                // returned.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Hands tags from readTags to the listener; null tags mean the source could not be read. */
    static void deliver(Listener listener, String[] tags) {
        // tags must be null or hold at least four entries.
        if (tags == null)
            listener.onMetadataFailed();
        else
            listener.onMetadataReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
