/*
 * Holds the numbers and song title from one status line. EMPTY is one shared instance with zero
 * counts and an empty title.
 */
package com.valvoria.aishanahlaoffline;

/**
 * A Shoutcast server's status line: listeners, stream status, peak, maximum, unique listeners,
 * bitrate and the song now on air.
 */
public class ShoutcastInfo {
    /**
     * Shared by every caller of empty() and its fields are public, so writing to it changes what
     * all of them see.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    /**
     * Stands for no stream data.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
