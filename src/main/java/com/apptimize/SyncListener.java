/*
 * Forwards each result set from the sync state to the experiment manager's applyTestCallback,
 * passing false as its first argument.
 */
package com.apptimize;

/**
 * Takes each new result set of the SyncStateManager into the ExperimentManager.
 */
class SyncListener implements ResultsListener {
    final ExperimentManager manager;

    SyncListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResults(ResultSet results) {
        manager.applyTestCallback(false, results);
    }
}
