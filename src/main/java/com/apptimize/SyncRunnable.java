/*
 * Callback that has the experiment manager notify its listeners on a background thread through
 * dispatchInBackground.
 */
package com.apptimize;

/**
 * Tells the experiment listeners of this process that the experiments changed (after a change
 * mirrored from another process).
 */
class SyncRunnable extends Callback {
    final SyncStateManager manager;

    SyncRunnable(SyncStateManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.experimentManager.dispatchInBackground();
    }
}
