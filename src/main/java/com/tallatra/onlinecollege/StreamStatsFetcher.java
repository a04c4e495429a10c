/*
 * Declares only the nested callback through which stream statistics and page fetch outcomes are
 * reported.
 */
package com.tallatra.onlinecollege;

/**
 * Holds only the listener that TrackInfoStatsListener implements.
 */
public interface StreamStatsFetcher {

    interface Listener {
        void onStreamStats(StreamStats stats);

        /** Statuses -3 and -1 are failures. */
        void onPageResult(String url, int status);
    }
}
