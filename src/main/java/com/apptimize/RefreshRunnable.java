package com.apptimize;

class RefreshRunnable extends Callback
{
    final ExperimentManager manager;
    final Experiment metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    RefreshRunnable(ExperimentManager manager, Experiment metaData, String urlHash, String etag, boolean force)
    {
        this.manager = manager;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run()
    {
        manager.runExperiment(metaData, urlHash, etag, force);
    }
}
