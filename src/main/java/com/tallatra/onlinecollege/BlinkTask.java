/*
 * Wraps a step in a runnable that reposts itself through a handler on the main looper.
 */
package com.tallatra.onlinecollege;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the main thread every intervalMillis while running is set. The owner posts
 * runnable once to start and removes it from handler to stop.
 */
class BlinkTask {

    boolean running;
    /**
     * The handler is bound to the main looper, so the step runs on the UI thread whatever thread
     * posts the runnable.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    final Runnable runnable;

    BlinkTask(final Runnable step) {
        runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                // running is read after the step, so a step may clear it to end the loop; a post
                // already queued still runs one more step unless it is removed from handler.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
