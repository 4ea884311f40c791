/*
 * Defers a single runExperiment call on the manager, forwarding the experiment, name, metrics
 * string and force flag exactly as captured at construction.
 */
package com.apptimize;

class RefreshRunnable extends Callback
{
    final ExperimentManager manager;
    final Experiment experiment;
    final String name;
    final String metrics;
    final boolean force;

    RefreshRunnable(ExperimentManager manager, Experiment experiment, String name, String metrics, boolean force)
    {
        this.manager = manager;
        this.experiment = experiment;
        this.name = name;
        this.metrics = metrics;
        this.force = force;
    }

    @Override
    public void run()
    {
        manager.runExperiment(experiment, name, metrics, force);
    }
}
