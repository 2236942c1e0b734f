/*
 * Repeats a caller-given Runnable on the main looper: start() posts loop after one period, loop
 * runs the tick and posts itself again, and stop() removes the pending post, which ends the chain.
 */
package com.mivorio.dev665279.app946753;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). start() may be
 * called again while running; the ticks then start over instead of doubling.
 */
public class BlinkController {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Posting after tick.run() measures each period from the end of the previous tick.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes one full period after start(), not at once.
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
