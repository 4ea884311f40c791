/*
 * Hands each resumed activity to its ShownActivityTracker; the base is given a null source, so
 * whoever creates this listener must register it.
 */
package com.apptimize;

import android.app.Activity;

class ActivityShownListener extends ActivityListenerBase {
    final ShownActivityTracker tracker;

    ActivityShownListener(ShownActivityTracker tracker) {
        super(null);
        this.tracker = tracker;
    }

    @Override
    protected void onActivityShown(Activity activity) {
        tracker.handleActivityShown(activity);
    }
}
