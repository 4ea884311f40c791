/*
 * Walks a processor list link by link: the head processes the config and receives a task for the
 * tail built by SyncStateManager.
 */
package com.apptimize;

class ProcessRunnable extends Callback
{
    final ProcessorList processors;
    final Callback  completionCallback;
    final BaseConfig config;

    ProcessRunnable(ProcessorList processors, Callback completionCallback, BaseConfig config)
    {
        this.processors = processors;
        this.completionCallback = completionCallback;
        this.config = config;
    }

    @Override
    public void run()
    {
        // A null list marks the end of the chain, as after the last processor's tail, so
        // completion runs here.
        if (processors == null) {
            completionCallback.run();
            return;
        }

        processors.head().process(config, SyncStateManager.createProcessTask(
            config,
            processors.tail(),
            completionCallback));
    }
}
