/*
 * Walks a processor list one link at a time: the head prepares the config and gets a task that
 * continues with the tail, and a null list runs the completion callback, ending the chain.
 */
package com.apptimize;

final class PreprocessRunnable extends Callback
{
    final BaseConfig config;
    final ProcessorList preprocessors;
    final Callback completionCallback;

    PreprocessRunnable(ProcessorList preprocessors, Callback completionCallback, BaseConfig config)
    {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.config = config;
    }

    @Override
    public void run()
    {
        if (preprocessors == null) {
            completionCallback.run();
            return;
        }

        preprocessors.head().prepare(config, SyncStateManager.createPrepareTask(config, preprocessors.tail(), completionCallback));
    }
}
