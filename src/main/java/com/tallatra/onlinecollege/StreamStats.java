/*
 * Immutable holder of one status reading, with seven values fixed at construction and one shared
 * all-zero instance that stands for no statistics.
 */
package com.tallatra.onlinecollege;

/**
 * A stream server's statistics, as in a SHOUTcast v1 /7.html status line.
 */
public class StreamStats {

    /**
     * Every count is zero and the title is empty; empty() always hands out this one object.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    /**
     * Listener counts and bitrate are stored exactly as passed, because the constructor checks no
     * ranges.
     */
    public final int currentListeners;
    /** 1 while the source is connected (online), 0 otherwise. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes the empty string, so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** No statistics: always the same instance, so callers may compare by reference. */
    public static StreamStats empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
