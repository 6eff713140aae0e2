/*
 * Repeats a runnable on a Handler bound to the looper of the thread that builds it: task runs the
 * given runnable, then posts itself again after interval milliseconds for as long as running stays
 * set.
 */
package com.valvoria.aishanahlaoffline;

import android.os.Handler;

/**
 * Runs a runnable every interval on the handler's thread while running is set.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
