/*
 * A Callback whose run delegates to the scheduler's runNow, so the upload runs on whatever thread
 * executes the task.
 */
package com.apptimize;

/**
 * Runs one upload of the SyncScheduler on the thread it is executed on.
 */
class SendPendingTask extends Callback {
    final SyncScheduler scheduler;

    SendPendingTask(SyncScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // Each run triggers one runNow; nothing here prevents overlapping calls.
        scheduler.runNow();
    }
}
