/*
 * Iterates the state manager's listeners on whichever thread runs the task, passing each one the
 * same newResults object taken from the posting runnable.
 */
package com.apptimize;

/**
 * Delivers a new ResultSet to each result listener of the SyncStateManager.
 */
class NewResultsTask extends Callback {
    final ResultsPostRunnable outer;

    NewResultsTask(ResultsPostRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        for (ResultsListener listener : outer.stateManager.listeners) {
            listener.onResults(outer.newResults);
        }
    }
}
