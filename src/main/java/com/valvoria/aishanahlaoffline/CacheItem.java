/*
 * Holds the cache's view of one uri as public fields with no logic; callers read and write them
 * directly, and empty() hands out one shared instance for every uri without an entry.
 */
package com.valvoria.aishanahlaoffline;

/**
 * What the cache knows of one uri: its file name in the cache folder, whether that file was found
 * on storage (cached), whether it is pinned after a download (keep), its status and the playback
 * position.
 */
public class CacheItem {
    /**
     * Cache and playback states share this one enum, so a single field reports both.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String filename;
    public boolean cached;
    public boolean keep;
    public Status status = Status.NONE;
    public int position;

    /**
     * Stands for a uri the cache has no entry for; it is not to be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
