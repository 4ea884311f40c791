package com.apptimize;

import android.app.Activity;

class ActivityCallback extends ActivityTask {
    final ShownActivityTracker outer;

    ActivityCallback(ShownActivityTracker outer) {
        this.outer = outer;
    }

    @Override
    public void execute(Activity activity) {
        this.outer.handleActivity(activity);
    }
}
