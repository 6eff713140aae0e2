/*
 * Handles each start intent on the IntentService worker thread. It picks the public directory for
 * the requested sound type, copies the track's bytes there from the app's assets or its remote
 * uri, registers the file in MediaStore with flags matching the type, and sets the new content uri
 * as the system default for that type. Whatever happens, exactly one local broadcast is sent at
 * the end, named PREFIX plus RINGTONE_SET or ERROR and carrying the type back.
 */
package com.valvoria.aishanahlaoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it is copied to the
 * public folder for that kind of sound, added to the media store as one and set as the default.
 * RINGTONE_SET or ERROR is broadcast locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.valvoria.aishanahlaoffline.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE, and any type other than alarm or notification
        // is written to the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure name, so any exception before the default is set leaves ERROR to
        // be broadcast.
        String result = "ERROR";
        try {
            String directoryName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // The result of mkdirs is ignored; if the folder cannot be made, opening the
            // FileOutputStream throws and the result stays ERROR.
            directory.mkdirs();
            // The file takes the base name of the track's uri, so an existing file of that name in
            // the folder is overwritten.
            File file = new File(directory, AudioCacheService.getBaseName(item.uri));
            try (InputStream in = item.isAsset()
                    ? getAssets().open(item.getAssetPath(folder))
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at end of stream, so the loop copies until then; a
                // zero-byte read simply loops again.
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                }
            }
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // When the file name gives no known type, the wildcard audio type is stored.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Each flag is true only when it matches the requested type, so the sound is listed
            // under that kind and not as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null insert result is turned into an IOException so it follows the same ERROR path
            // as a failed copy.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The type travels in the broadcast so a receiver can tell which default was changed or
        // failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_RINGTONE_TYPE, type));
    }
}
