/*
 * Wraps another Callback, so that running this task simply runs the wrapped one on the current
 * thread.
 */
package com.apptimize;

/**
 * Runs a task posted to the main thread.
 */
class MainThreadTask extends Callback {
    final Callback callback;

    MainThreadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.run();
    }
}
