/*
 * doInBackground reads the tags of the first descriptor only, and onPostExecute passes them with
 * the listener to deliver.
 */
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
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // An asset sits inside the APK file, so the retriever needs its start offset and length,
        // not the whole file.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        String[] tags = readTags(descriptors[0]);
        try {
            // A failed close is only logged; the tags already read are still returned.
            descriptors[0].close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return tags;
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
