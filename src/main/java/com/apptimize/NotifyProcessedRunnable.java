/*
 * Calls onExperimentsProcessed on each listener in list order, on the thread that runs the task.
 * The list is the reference passed at construction; it is not copied.
 */
package com.apptimize;

import java.util.List;

/**
 * Tells each processed listener, on the main thread, that the experiments were evaluated.
 */
class NotifyProcessedRunnable extends Callback {
    final ExperimentManager manager;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    NotifyProcessedRunnable(ExperimentManager manager, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.manager = manager;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
