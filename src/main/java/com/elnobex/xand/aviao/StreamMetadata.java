package com.elnobex.xand.aviao;

/**
 * A live stream server's status: listeners, bitrate and the song now playing.
 */
public class StreamMetadata {
    /**
     * Its fields are package-visible and not final, so changing them changes every "no data"
     * result.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /** The one "no data" instance; callers compare against it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
