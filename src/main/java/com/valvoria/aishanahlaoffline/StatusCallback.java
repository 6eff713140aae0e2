/*
 * Receives the new cache status of the item fetched from the given uri.
 */
package com.valvoria.aishanahlaoffline;

public interface StatusCallback {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
