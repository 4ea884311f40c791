/*
 * Passes its simple class name to ResolveIdsRunnable along with the manager; all behaviour is
 * inherited.
 */
package com.apptimize;

/**
 * Runs after the start-up evaluation: records the forced (pending) tests in the event log.
 */
class RefreshCallback extends ResolveIdsRunnable {
    RefreshCallback(ExperimentManager manager) {
        super(manager, RefreshCallback.class.getSimpleName());
    }
}
