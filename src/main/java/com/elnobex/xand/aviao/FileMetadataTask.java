/*
 * Fills in MetadataTask's hooks for a path string: it picks the source by its scheme, reads the
 * tags in the background and hands the result to the listener on the main thread.
 */
package com.elnobex.xand.aviao;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL.
 */
public class FileMetadataTask extends MetadataTask<String, String[]> {
    private final Listener listener;

    public FileMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String path) {
        // Web URLs go through the overload that takes request headers, given here as an empty map.
        if (path.startsWith("http://")  ||  path.startsWith("https://"))
            retriever.setDataSource(path, new HashMap<String, String>());
        else
            retriever.setDataSource(path);
    }

    @Override
    protected String[] doInBackground(String... paths) {
        return readTags(paths[0]);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
