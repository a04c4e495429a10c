/*
 * A thread-safe counter that hands out request codes.
 */
package com.tallatra.onlinecollege;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. They start from the clock, so they do not repeat the codes of
 * intents left over from an earlier run of the process.
 */
public class UniqueIdGenerator {

    /**
     * Starts at whole seconds since the epoch, cast to int; a reading of 5,000,250 ms starts the
     * count at 5000.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    static int next() {
        // The counter is atomic, so concurrent callers get distinct values.
        return nextId.getAndIncrement();
    }
}
