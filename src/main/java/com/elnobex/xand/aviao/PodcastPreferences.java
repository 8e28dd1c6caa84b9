package com.elnobex.xand.aviao;

import android.content.Context;

/**
 * The answer never depends on the context or on any stored setting.
 */
public class PodcastPreferences {

    // Streaming is the only player there is, so no preference can choose another.
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
