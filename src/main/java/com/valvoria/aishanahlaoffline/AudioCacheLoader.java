/*
 * Runs each request on IntentService's single worker thread, one at a time. It reads the named
 * file, registers the map, then broadcasts on an action ending in the result word, so receivers
 * can filter by outcome.
 */
package com.valvoria.aishanahlaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it under the file's name with AudioCacheService.
 * The answer is LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.valvoria.aishanahlaoffline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.valvoria.aishanahlaoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.valvoria.aishanahlaoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no file name to answer for, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // registerCache runs only after a complete read, so a missing or broken file leaves
            // any map already registered under that name untouched.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // MERGE_AND_DELETE is only passed through, defaulting to false; its meaning is left to
        // whoever receives the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
