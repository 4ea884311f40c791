/*
 * Reports whether the worker is enabled, and asserts that a call runs on the looper passed in.
 */
package com.apptimize;

import android.os.Looper;

/**
 * Run-time checks of the event log: whether this process owns it, and that a call is on the events thread.
 */
class EventRuntime {
    private final Environment environment;
    private final Looper looper;

    EventRuntime(Environment environment, Looper looper) {
        this.environment = environment;
        this.looper = looper;
    }

    boolean isEnabled() {
        return environment.getWorker().isEnabled();
    }

    void checkThread() {
        // Loopers are compared by identity, so a thread without a looper fails too. The exception
        // names the offending thread.
        if (Looper.myLooper() != looper) {
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }
}
