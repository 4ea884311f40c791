package com.apptimize;

/**
 * The stop timer of ActivityTracker: tells the listeners that the app went to the background.
 */
class ActivityCallback3 extends Callback {
    final ActivityTracker tracker;

    ActivityCallback3(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.dispatchPause();
    }
}
