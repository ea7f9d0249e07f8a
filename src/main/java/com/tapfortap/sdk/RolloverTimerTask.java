package com.tapfortap.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once, on the main thread, after a delay; a new tryIn replaces a pending run.
 */
class RolloverTimerTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean pending = false;
    private final Runnable run = new Runnable() {
        @Override
        public void run() {
            // Cleared before the task runs, so the task can call tryIn again and stay pending.
            pending = false;
            task.run();
        }
    };

    RolloverTimerTask(Runnable task) {
        this.task = task;
    }

    void tryIn(long millis) {
        // At most one run is queued. tryIn(5000) followed by tryIn(1000) runs the task once, after
        // 1000 ms.
        handler.removeCallbacks(run);
        pending = true;
        handler.postDelayed(run, millis);
    }

    boolean isStopped() {
        return !pending;
    }

    void stopTimerTask() {
        handler.removeCallbacks(run);
        pending = false;
    }
}
