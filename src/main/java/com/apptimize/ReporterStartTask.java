/*
 * Wraps the start of the capture as a Callback; the reporter is read from the scheduler task when
 * run.
 */
package com.apptimize;

/**
 * Starts the preview capture, on the UI thread.
 */
class ReporterStartTask extends Callback {
    final SchedulerStartTask task;

    ReporterStartTask(SchedulerStartTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        HierarchyReporter.startCapture(task.reporter);
    }
}
