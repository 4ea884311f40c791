/*
 * Deferred task that applies a result set to the experiment manager, with or without an attributes
 * update, and then runs a completion callback.
 */
package com.apptimize;

class ApplyResultsRunnable extends Callback
{
    final ExperimentManager manager;
    final boolean needAttributesUpdate;
    final ResultSet results;
    final Callback completionCallback;

    ApplyResultsRunnable(ExperimentManager manager, boolean needAttributesUpdate, ResultSet results, Callback completionCallback)
    {
        this.manager = manager;
        this.needAttributesUpdate = needAttributesUpdate;
        this.results = results;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run()
    {
        manager.applyResults(needAttributesUpdate, results);
        // Reached only when applyResults returns normally; if it throws, the completion callback
        // never runs.
        completionCallback.run();
    }
}
