/*
 * Callback that, when run, enqueues its wrapped runnable on the dispatcher, adding one more hop
 * before the runnable executes.
 */
package com.apptimize;

class SchedulerRunTask extends Callback {
    final Callback runnable;

    final ActivityDispatcher dispatcher;

    SchedulerRunTask(ActivityDispatcher dispatcher, Callback runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        this.dispatcher.enqueue(this.runnable);
    }
}
