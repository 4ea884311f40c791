/*
 * Adapts the ActivityTask callback by forwarding each executed activity to the
 * ShownActivityTracker's handleActivity method.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallback extends ActivityTask {
    final ShownActivityTracker tracker;

    ActivityCallback(ShownActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void execute(Activity activity) {
        this.tracker.handleActivity(activity);
    }
}
