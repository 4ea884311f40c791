package com.apptimize;

import android.os.Handler;

/**
 * One task run after a delay; scheduling again replaces the pending run, trigger runs it now.
 */
public class Subscription {
    private final Handler handler;
    private final Callback task;

    Subscription(Handler handler, Callback task) {
        this.handler = handler;
        this.task = task;
    }

    public void schedule(long delayMillis) {
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMillis);
    }

    public void trigger() {
        handler.removeCallbacks(task);
        task.run();
    }

    public void cancel() {
        handler.removeCallbacks(task);
    }
}
