package com.elnobex.xand.aviao;

import android.os.Environment;

public class StorageChecker
{
    // External storage is mounted, even if only for reading
    public static boolean isStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        // Read-only counts as available, so this can be true while canDownload is false.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // External storage is mounted for writing
    public static boolean canDownload()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
