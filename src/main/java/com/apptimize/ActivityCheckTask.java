/*
 * Running this Callback hands ActionRunner an ExpectedActivityTask that wraps it. That task later
 * calls ActivityDispatcher.checkActivity with this object's dispatcher and expected activity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCheckTask extends Callback {
    final Activity expectedActivity;

    final ActivityDispatcher dispatcher;

    ActivityCheckTask(ActivityDispatcher dispatcher, Activity expectedActivity) {
        this.dispatcher = dispatcher;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        ActionRunner.execute(ActivityDispatcher.TAG, new ExpectedActivityTask(this));
    }
}
