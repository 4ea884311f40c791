package com.apptimize;

class ProcessRunnable extends Callback
{
    final ProcessorList preprocessors;
    final Callback  completionCallback;
    final BaseConfig metaData;

    ProcessRunnable(ProcessorList preprocessors, Callback completionCallback, BaseConfig metaData)
    {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run()
    {
        if (preprocessors == null) {
            completionCallback.run();
            return;
        }

        preprocessors.head().process(metaData, SyncStateManager.createProcessTask(
            metaData,
            preprocessors.tail(),
            completionCallback));
    }
}
