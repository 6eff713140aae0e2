/*
 * Base for background lookups: a subclass supplies doInBackground for its own parameter type, and
 * whatever it returns reaches the listener on the main thread through onPostExecute.
 */
package com.valvoria.aishanahlaoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches information about a track off the main thread and hands the result to its listener.
 */
public abstract class InfoLoaderTask<P> extends AsyncTask<P, Void, Object> {
    public interface Listener {
        void onLoaded(Object result);
    }

    private final Listener listener;

    protected InfoLoaderTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Title, artist, album and year from a retriever that has its data source, which it
     * releases.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing key, so any of the four entries may be null.
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            // release runs in the finally even when extraction throws, and its own IOException is
            // only printed, so it cannot hide the result.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onLoaded(result);
    }
}
