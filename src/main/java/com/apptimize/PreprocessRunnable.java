package com.apptimize;

final class PreprocessRunnable extends Callback
{
    final BaseConfig metaData;
    final ProcessorList preprocessors;
    final Callback completionCallback;

    PreprocessRunnable(ProcessorList preprocessors, Callback completionCallback, BaseConfig metaData)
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

        preprocessors.head().prepare(metaData, SyncStateManager.createPrepareTask(metaData, preprocessors.tail(), completionCallback));
    }
}
