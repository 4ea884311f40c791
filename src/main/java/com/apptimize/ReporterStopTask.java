/*
 * Wraps the stop of the capture as a Callback; the reporter is read from the scheduler task when
 * run.
 */
package com.apptimize;

/**
 * Stops the preview capture, on the UI thread.
 */
class ReporterStopTask extends Callback {
    final SchedulerStopTask task;

    ReporterStopTask(SchedulerStopTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        HierarchyReporter.stopCapture(task.reporter);
    }
}
