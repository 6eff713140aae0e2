/*
 * Answers which player to use; the context is ignored and the answer is always STREAM.
 */
package com.valvoria.aishanahlaoffline;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Streaming is the only player this app has.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
