/*
 * Wraps one Callback in a Handler-posted runnable: schedule delays it, trigger runs it now, and
 * cancel drops the pending post.
 */
package com.apptimize;

import android.os.Handler;

/**
 * One task run after a delay, on the main thread or handed to a worker; scheduling again replaces the
 * pending run, trigger runs it now.
 */
public class Subscription {
    private final Handler handler;
    private final Callback task;
    private final Runnable fire;

    Subscription(Handler handler, Callback task, Worker worker) {
        this.handler = handler;
        this.task = task;
        // With a worker, the posted runnable only hands the task over, so the handler's thread
        // never runs the task itself.
        this.fire = worker == null ? task : () -> worker.execute(task);
    }

    public void schedule(long delayMillis) {
        // Removing first keeps at most one run pending, so each new call restarts the delay.
        handler.removeCallbacks(fire);
        handler.postDelayed(fire, delayMillis);
    }

    public void trigger() {
        handler.removeCallbacks(fire);
        // Runs synchronously on the caller's thread, even when a worker is set.
        task.run();
    }

    public void cancel() {
        handler.removeCallbacks(fire);
    }
}
