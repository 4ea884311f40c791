/*
 * Runs an ActivityTask against its expected activity. When a TraceLogger instance exists, the run
 * is bracketed by an event record and an exit record.
 */
package com.apptimize;

import android.app.Activity;

class TaskWithActivityRun extends Callback {
    final ActivityTask taskToRun;
    final Activity expectedActivity;

    final ActivityDispatcher dispatcher;

    TaskWithActivityRun(ActivityDispatcher dispatcher, ActivityTask taskToRun, Activity expectedActivity) {
        this.dispatcher = dispatcher;
        this.taskToRun = taskToRun;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        try {
            if (TraceLogger.instance != null) {
                TraceLogger.instance.logEvent(this.taskToRun);
            }
            this.taskToRun.execute(this.expectedActivity);
        } finally {
            if (TraceLogger.instance != null) {
                TraceLogger.instance.logExit();
            }
        }
    }
}
