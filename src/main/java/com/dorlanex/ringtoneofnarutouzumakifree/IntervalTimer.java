package com.dorlanex.ringtoneofnarutouzumakifree;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every interval while running is set. The caller posts task
 * once and sets running; task then posts itself again after each run until running is cleared.
 */
public class IntervalTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval;
    final Runnable task;
    boolean running;

    public IntervalTimer(Runnable action) {
        this(action, 500L);
    }

    public IntervalTimer(final Runnable action, long interval) {
        this.interval = interval;
        this.task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, IntervalTimer.this.interval);
                }
            }
        };
    }
}
