package com.apptimize;

import android.app.Activity;

class ActivityCallback2 extends ActivityListenerBase {
    final ActivityTracker2 tracker;

    ActivityCallback2(ActivityTracker2 tracker) {
        super(null);
        this.tracker = tracker;
    }

    @Override
    protected void onActivityShown(Activity activity) {
        tracker.handleActivityShown(activity);
    }
}
