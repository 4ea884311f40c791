/*
 * Runs the LockedRunTask's runnable while holding this object's monitor. For the duration, the
 * dispatcher's uiThread is set to the current thread, and TraceLogger creation and exit records
 * surround the run.
 */
package com.apptimize;

class TracedRunTask extends Callback {
    final LockedRunTask lockedTask;

    TracedRunTask(LockedRunTask lockedTask) {
        this.lockedTask = lockedTask;
    }

    @Override
    public void run() {
        synchronized (this) {
            Thread restore = this.lockedTask.dispatcher.uiThread;
            this.lockedTask.dispatcher.uiThread = Thread.currentThread();
            try {
                if (TraceLogger.instance != null) {
                    TraceLogger.instance.logCreation(this.lockedTask.runnable);
                }
                this.lockedTask.runnable.run();
            } finally {
                if (TraceLogger.instance != null) {
                    TraceLogger.instance.logExit();
                }
                // Restoring in finally puts back the previous uiThread even if the runnable
                // throws.
                this.lockedTask.dispatcher.uiThread = restore;
            }
        }
    }
}
