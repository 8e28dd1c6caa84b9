/*
 * Reads the track, folder and sound type from the intent's extras, opens the source bytes through
 * openTrack, and creates a MediaStore audio entry in the matching public folder. It then streams
 * the bytes into that entry, makes the entry the default for the type, and reports the result with
 * a local broadcast. IntentService handles each intent on its worker thread, one at a time. Any
 * exception, including a missing item extra, goes to the catch, which removes an entry that was
 * already inserted and reports ERROR.
 */
package com.elnobex.xand.aviao;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtones, notifications or alarms folder, adds it to MediaStore
 * as that kind of sound and makes it the default one. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name given to the superclass becomes the name of the IntentService worker thread.
     */
    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.elnobex.xand.aviao.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.elnobex.xand.aviao.SetRingtoneService.AUDIO_FOLDER");
        // Without the type extra the track becomes the ringtone.
        int type = intent.getIntExtra("com.elnobex.xand.aviao.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        ContentResolver resolver = getContentResolver();
        // Declared outside the try so the catch can still see an entry that was inserted before a
        // failure.
        Uri uri = null;
        try (InputStream in = openTrack(item, folder)) {
            String directory;
            // Any type other than notification or alarm goes to the ringtones folder. For example,
            // TYPE_ALARM (4) maps to DIRECTORY_ALARMS.
            if (type == RingtoneManager.TYPE_NOTIFICATION)
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            else if (type == RingtoneManager.TYPE_ALARM)
                directory = Environment.DIRECTORY_ALARMS;
            else
                directory = Environment.DIRECTORY_RINGTONES;
            // Since Android 10 MediaStore picks the file's path (DATA) itself: the entry names
            // the public folder, and the copy is written through the entry.
            ContentValues values = new ContentValues();
            // The file name is the last segment of the item's URI, so an asset entry "tone_a.ogg"
            // keeps that name.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The entry is inserted before any bytes are copied, because the output stream is
            // opened on the URI this insert returns.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The inner try closes the output before the default is set, so the sound is complete
            // when the system first uses it.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            // The setting takes the same type constant that chose the folder and the flags.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("com.elnobex.xand.aviao.SetRingtoneService.RINGTONE_SET");
        }
        catch (Exception e) {
            // Leave no half-copied entry behind.
            if (uri != null)
                resolver.delete(uri, null, null);
            broadcast("com.elnobex.xand.aviao.SetRingtoneService.ERROR");
        }
    }

    /**
     * An asset of the playlist folder, a web URI or a local file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // A web URI is checked first and then an asset. An asset path is relative to the playlist
        // folder, so folder "tones" with uri "a.ogg" opens "tones/a.ogg".
        if (item.hasWebUri())
            return new URL(item.uri).openStream();
        else if (item.isAsset())
            return getAssets().open(folder + "/" + item.uri);
        else
            return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    /**
     * A LocalBroadcastManager broadcast reaches only receivers registered in this process.
     */
    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // With this category added, a receiver's filter must list CATEGORY_DEFAULT to match the
        // intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
