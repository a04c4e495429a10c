package com.tallatra.onlinecollege;

/**
 * Holds only the listener that Audio535506$16 implements.
 */
public interface StreamStatsFetcher {

    interface Listener {
        void onStreamStats(StreamStats stats);

        /** Statuses -3 and -1 are failures. */
        void onPageResult(String url, int status);
    }
}
