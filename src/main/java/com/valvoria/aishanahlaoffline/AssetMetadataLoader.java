/*
 * Background step of a metadata lookup for a track packed in the app. The first descriptor given
 * to the task is opened with MediaMetadataRetriever, and readMetadata, inherited from
 * InfoLoaderTask, builds the result.
 */
package com.valvoria.aishanahlaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's metadata; null when it can't be read.
 */
public class AssetMetadataLoader extends InfoLoaderTask<AssetFileDescriptor> {
    public AssetMetadataLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length limit reading to the asset's slice, since an asset descriptor
            // points into the package file rather than to a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The descriptor is closed on every path, so passing it to this task hands over its
            // ownership.
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
