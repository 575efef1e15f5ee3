/*
 * Posts itself to a main-thread Handler and posts itself again after each tick, so ticks repeat
 * until stop() removes the pending post. The tick always runs on the main thread.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every {@link #INTERVAL_MS} ms between start() and stop(); the
 * screens use it to blink the current-time label while playback is paused.
 */
public class Blinker implements Runnable {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** (Re)starts the ticks; the first one comes after one interval. */
    public void start() {
        // Drops any pending post first, so calling start twice does not run two chains of ticks.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MS);
    }
}
