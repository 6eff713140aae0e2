/*
 * Updates a cache file on a worker thread while a foreground notification is up, then echoes the
 * request to local listeners. It prefers the map that AudioCacheService has registered under that
 * name, so the file and the map in memory stay alike. Otherwise it reads the file, or starts an
 * empty map.
 */
package com.valvoria.aishanahlaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use: KEY is kept and
 * DOWNLOADED at PATH in AUDIO_CACHE_FILENAME. The answer, SAVED or ERROR, carries the request's
 * extras, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.valvoria.aishanahlaoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.valvoria.aishanahlaoffline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.valvoria.aishanahlaoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.valvoria.aishanahlaoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.valvoria.aishanahlaoffline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or none, is ignored without an answer.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.createSavingNotification(this));
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is treated as a first download for that cache, so an empty
                    // map with the default capacity takes its place; other read failures give
                    // ERROR.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the base name is stored, because getPath joins it to the cache folder. It is
            // set before the status so setStatus can find the file and mark it cached.
            cache.setFileName(key, AudioCacheService.getBaseName(intent.getStringExtra(EXTRA_PATH)));
            // Kept entries are never trimmed away.
            cache.setKeep(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, fileName);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        // putExtras copies every extra of the request into the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
