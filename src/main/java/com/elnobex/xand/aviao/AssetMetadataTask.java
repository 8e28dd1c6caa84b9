package com.elnobex.xand.aviao;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the APK assets. The descriptor is closed when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                retriever.release();
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
