/*
 * Drives the manager's sync scheduler from app lifecycle events: starting or resuming schedules a
 * sync, while stopping calls syncNow at once.
 */
package com.apptimize;

import android.app.Activity;

/**
 * The ExperimentManager's app-lifecycle listener: uploads when the app starts or goes to the background.
 */
class LifecycleCallback implements LifecycleListener {
    final ExperimentManager manager;

    LifecycleCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAppStarted(Activity activity) {
        manager.syncScheduler.schedule();
    }

    @Override
    public void onAppStopped() {
        manager.syncScheduler.syncNow();
    }

    @Override
    public void onAppResumed(Activity activity) {
        manager.syncScheduler.schedule();
    }
}
