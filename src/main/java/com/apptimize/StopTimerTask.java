/*
 * A Callback whose run has the ActivityTracker tell its listeners that the app has stopped.
 */
package com.apptimize;

/**
 * The stop timer of ActivityTracker: tells the listeners that the app went to the background.
 */
class StopTimerTask extends Callback {
    final ActivityTracker tracker;

    StopTimerTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        // Runs on whatever thread executes this callback.
        tracker.dispatchStop();
    }
}
