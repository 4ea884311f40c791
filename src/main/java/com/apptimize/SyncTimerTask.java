/*
 * Timer callback that calls syncNow, so the upload runs on the thread pool rather than on the
 * thread that fires the timer.
 */
package com.apptimize;

/**
 * The SyncScheduler's delayed run: starts the upload on a background thread.
 */
class SyncTimerTask extends Callback {
    final SyncScheduler scheduler;

    SyncTimerTask(SyncScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.syncNow();
    }
}
