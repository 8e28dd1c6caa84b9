/*
 * Checks that FileMetadataTask and AssetMetadataTask read title, album, artist and year through
 * ShadowMediaMetadataRetriever and report to a MetadataTask.Listener, which records each callback
 * as a string. A path and an asset descriptor are tagged with canned metadata, and a second path
 * is made to throw so the failure callback is checked.
 */
package com.elnobex.xand.aviao;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * One entry per callback, plus "closed" when the asset descriptor is closed, all in order.
     */
    private final List<String> results = new ArrayList<>();
    private final MetadataTask.Listener listener = new MetadataTask.Listener() {
        @Override
        public void onMetadataReady(String title, String album, String artist, String year) {
            results.add(title + "|" + album + "|" + artist + "|" + year);
        }

        @Override
        public void onMetadataFailed() {
            results.add("failed");
        }
    };

    /**
     * Only the title differs between sources, so each result shows which source was read.
     */
    private static void tag(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, Void, ?> task, P... params) throws Exception {
        task.execute(params);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagsOfFileAndAssetReachListener() throws Exception {
        tag(DataSource.toDataSource("/sdcard/Music/a.mp3"), "File");
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Closing a real descriptor here needs java.io opened to Robolectric, so close is recorded.
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 10, 20) {
            @Override
            public void close() {
                results.add("closed");
            }
        };
        // Keyed by the same descriptor, offset 10 and length 20 as afd, so a retriever source set
        // from afd matches it.
        tag(DataSource.toDataSource(afd.getFileDescriptor(), 10, 20), "Asset");

        run(new FileMetadataTask(listener), "/sdcard/Music/a.mp3");
        run(new AssetMetadataTask(listener), afd);
        // "closed" comes before the asset's result: the descriptor is closed before the listener
        // hears back.
        assertEquals("[File|Album|Artist|1999, closed, Asset|Album|Artist|1999]",
                results.toString());
    }

    @Test
    public void unreadableFileFails() throws Exception {
        DataSource source = DataSource.toDataSource("/sdcard/Music/bad.mp3");
        // The retriever throws for this source, and the task reports onMetadataFailed.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
        run(new FileMetadataTask(listener), "/sdcard/Music/bad.mp3");
        assertEquals("[failed]", results.toString());
    }
}
