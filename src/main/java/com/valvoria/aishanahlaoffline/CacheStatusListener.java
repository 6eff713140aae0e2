package com.valvoria.aishanahlaoffline;

/**
 * A party that answers requests about cached audio; AudioCacheService is one.
 */
public interface CacheStatusListener {
}
