/*
 * Callback that, when run, enqueues on the scheduler a ReporterStopTask built from itself, so the
 * stop step waits its turn.
 */
package com.apptimize;

class SchedulerStopTask extends Callback {
    final ActivityDispatcher scheduler;

    final HierarchyReporter reporter;

    SchedulerStopTask(HierarchyReporter reporter, ActivityDispatcher scheduler) {
        this.reporter = reporter;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.enqueue(new ReporterStopTask(this));
    }
}
