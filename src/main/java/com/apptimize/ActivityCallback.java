package com.apptimize;

import android.app.Activity;

class ActivityCallback extends NamedComponent {
    final ActivityTracker outer;

    ActivityCallback(ActivityTracker outer) {
        this.outer = outer;
    }

    @Override
    public void onActivity(Activity activity) {
        this.outer.handleActivity(activity);
    }
}
