/*
 * Hands listener notification to ActionRunner, passing itself so the inner task can reach the
 * manager's listener list.
 */
package com.apptimize;

class DispatchRunnable extends Callback
{
    final ExperimentManager manager;

    DispatchRunnable(ExperimentManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        ActionRunner.execute(ExperimentManager.logTag, new InvokeCallbacksRunnable(this));
    }
}
