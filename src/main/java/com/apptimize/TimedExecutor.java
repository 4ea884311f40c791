/*
 * Wraps each task in a TimestampRunnable before handing it to the executor; lastRunTime is guarded
 * by this object's lock.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Runs tasks on an executor and remembers when the last one started (guarded by this object).
 */
class TimedExecutor {
    long lastRunTime;
    private final Executor executor;

    TimedExecutor(Executor executor) {
        this.executor = executor;
    }

    void execute(Callback task) {
        executor.execute(new TimestampRunnable(this, task));
    }
}
