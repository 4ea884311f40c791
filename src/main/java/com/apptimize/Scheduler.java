package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks later on the main thread, and tells the time.
 */
public class Scheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Subscription subscribe(Callback task) {
        return new Subscription(handler, task);
    }

    public Subscription createTimer(Callback task) {
        return new Subscription(handler, task);
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }

    public void post(Executor executor, Callback task) {
        executor.execute(task);
    }
}
