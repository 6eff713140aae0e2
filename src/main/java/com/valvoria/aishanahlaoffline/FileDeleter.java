/*
 * Deletes the given paths on the AsyncTask background thread, then hands one success flag to the
 * callback on the main thread.
 */
package com.valvoria.aishanahlaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them went.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Using &= keeps deleting after a failure, so every path is tried; the flag stays true
            // only if each delete worked, and is true when no paths are given.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
