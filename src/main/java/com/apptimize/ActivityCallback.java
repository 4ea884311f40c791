package com.apptimize;

import android.app.Activity;

class ActivityCallback extends NamedComponent {
    final ActivityTracker2 outer;

    ActivityCallback(ActivityTracker2 outer) {
        this.outer = outer;
    }

    @Override
    public void execute(Activity activity) {
        this.outer.handleActivity(activity);
    }
}
