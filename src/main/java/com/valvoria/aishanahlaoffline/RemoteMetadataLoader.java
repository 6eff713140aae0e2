/*
 * On the InfoLoaderTask background path, opens the first uri in a MediaMetadataRetriever with an
 * empty header map and passes it to readMetadata, whose result becomes the task's result.
 */
package com.valvoria.aishanahlaoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track at a uri; null when it can't be read.
 */
public class RemoteMetadataLoader extends InfoLoaderTask<String> {
    public RemoteMetadataLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Any RuntimeException from setting the source or reading it makes the result null.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
