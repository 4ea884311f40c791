/*
 * Resumes EventReporter on app start and resume and pauses it when the app stops.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Connects EventReporter's channel while the app is in the foreground and pauses it when the app stops.
 */
class SourceListener implements LifecycleListener {
    final EventReporter reporter;

    /**
     * The marker argument is not kept.
     */
    SourceListener(EventReporter reporter, AccessMarker marker) {
        this.reporter = reporter;
    }

    @Override
    public void onAppStarted(Activity activity) {
        reporter.setPaused(false);
    }

    @Override
    public void onAppStopped() {
        reporter.setPaused(true);
    }

    @Override
    public void onAppResumed(Activity activity) {
        reporter.setPaused(false);
    }
}
