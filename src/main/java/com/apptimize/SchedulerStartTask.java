/*
 * Callback that, when run, enqueues on the scheduler a ReporterStartTask built from itself, so the
 * start step waits its turn.
 */
package com.apptimize;

class SchedulerStartTask extends Callback {

    final ActivityDispatcher scheduler;
    final HierarchyReporter reporter;

    SchedulerStartTask(HierarchyReporter reporter, ActivityDispatcher scheduler) {
        this.reporter = reporter;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.enqueue(new ReporterStartTask(this));
    }
}
