/*
 * Persists the in-memory map registered with AudioCacheService under a file name, then reports by
 * local broadcast. The result word ends the action name, so listeners register per outcome.
 */
package com.valvoria.aishanahlaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file, answering SAVED or ERROR. It is started
 * as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.valvoria.aishanahlaoffline.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.valvoria.aishanahlaoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache file being written, on AudioCacheService's channel.
     */
    static Notification createSavingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // This comes before the write so the service is in the foreground for all of it.
        // AudioCacheUpdater uses the same id, so the two share one notification.
        startForeground(R.id.audio_cache_save_notification, createSavingNotification(this));
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // No registered map means there is nothing to write, and the answer stays ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                // write holds the map's lock, so it never sees a change half made.
                cache.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Removes the notification before answering.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }
}
