/*
 * Fixed download rules as static methods; the private constructor prevents instances.
 */
package com.valvoria.aishanahlaoffline;

final class DownloadPolicy {
    private DownloadPolicy() {
    }

    /**
     * This app sets no limit on when queued downloads may run.
     */
    static boolean isDownloadAllowed() {
        return true;
    }
}
