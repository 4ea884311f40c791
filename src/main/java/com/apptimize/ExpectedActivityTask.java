/*
 * Callback that, when run, calls ActivityDispatcher.checkActivity with the dispatcher and expected
 * activity read from its ActivityCheckTask.
 */
package com.apptimize;

class ExpectedActivityTask extends Callback {
    final ActivityCheckTask checkTask;

    ExpectedActivityTask(ActivityCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void run() {
        ActivityDispatcher.checkActivity(this.checkTask.dispatcher, this.checkTask.expectedActivity);
    }
}
