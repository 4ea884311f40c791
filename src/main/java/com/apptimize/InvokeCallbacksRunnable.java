/*
 * Calls onChanged on each experiment listener of the manager reached through the dispatching task,
 * in the list's iteration order.
 */
package com.apptimize;

class InvokeCallbacksRunnable extends Callback
{
    final DispatchRunnable dispatch;

    InvokeCallbacksRunnable(DispatchRunnable dispatch)
    {
        this.dispatch = dispatch;
    }

    @Override
    public void run()
    {
        for(ExperimentListener listener : dispatch.manager.experimentListeners) {
            listener.onChanged();
        }
    }
}
