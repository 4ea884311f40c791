/*
 * Queues a NewResultsTask through ActionRunner; that task reads the state manager and the new
 * results back from this object.
 */
package com.apptimize;

class ResultsPostRunnable extends Callback
{
    final SyncStateManager stateManager;
    final ResultSet newResults;

    ResultsPostRunnable(SyncStateManager stateManager, ResultSet newResults)
    {
        this.stateManager = stateManager;
        this.newResults = newResults;
    }

    @Override
    public void run()
    {
        ActionRunner.execute(SyncStateManager.TAG, new NewResultsTask(this));
    }
}
