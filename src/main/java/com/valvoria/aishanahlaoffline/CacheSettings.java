/*
 * Fixed cache settings with no state; the private constructor prevents instances.
 */
package com.valvoria.aishanahlaoffline;

final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Downloading to the cache is always on in this app.
     */
    static boolean isEnabled() {
        return true;
    }
}
