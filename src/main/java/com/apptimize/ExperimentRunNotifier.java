/*
 * Reports one experiment run to a listener, passing the group's name, its variant name and the
 * first-run flag captured at construction; run does not use the stored manager.
 */
package com.apptimize;

class ExperimentRunNotifier extends Callback
{
    final ExperimentManager manager;
    final Apptimize.OnExperimentRunListener listener;
    final GroupNode group;
    final boolean firstRun;

    ExperimentRunNotifier(ExperimentManager manager, Apptimize.OnExperimentRunListener listener, GroupNode group, boolean firstRun)
    {
        this.manager = manager;
        this.listener = listener;
        this.group = group;
        this.firstRun = firstRun;
    }

    @Override
    public void run()
    {
        listener.onExperimentRun(group.getName(), group.getVariantName(), firstRun);
    }
}
