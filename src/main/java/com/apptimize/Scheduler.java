/*
 * Creates Subscriptions that share one main-thread Handler, with the worker for subscriptions or
 * without it for timers, and also supplies the wall-clock time and a pass-through to an Executor.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks later: a subscription on the worker thread, a timer on the main thread; and tells the time.
 */
public class Scheduler {
    /**
     * Bound to the main looper and shared by every Subscription this scheduler creates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Worker worker;

    public Scheduler(Worker worker) {
        this.worker = worker;
    }

    public Subscription subscribe(Callback task) {
        return new Subscription(handler, task, worker);
    }

    public Subscription createTimer(Callback task) {
        // Passing null instead of the worker is the only difference from subscribe.
        return new Subscription(handler, task, null);
    }

    public long currentTime() {
        // Wall-clock milliseconds, so the value jumps if the device clock is changed.
        return System.currentTimeMillis();
    }

    public void post(Executor executor, Callback task) {
        // Hands the task straight to the executor, so which thread runs it depends on the executor
        // alone.
        executor.execute(task);
    }
}
