/*
 * Applies a queued experiment's state while holding the manager's lock, so the version check, the
 * swap and the evaluation happen together.
 */
package com.apptimize;

import java.util.Set;

/**
 * Ends the processing of a queued experiment: unless a config of a newer version became current
 * meanwhile, the entry becomes the current state and is evaluated; it stays only if it can be evaluated.
 */
class QueuedEventCallback extends Callback {
    final SyncStateManager manager;
    final int version;
    final StateEntry entry;
    final Experiment config;
    final ResultSet results;
    final Set<Long> ids;
    final EvalContext context;

    QueuedEventCallback(SyncStateManager manager, int version, StateEntry entry, Experiment config,
                        ResultSet results, Set<Long> ids, EvalContext context) {
        this.manager = manager;
        this.version = version;
        this.entry = entry;
        this.config = config;
        this.results = results;
        this.ids = ids;
        this.context = context;
    }

    @Override
    public void run() {
        synchronized (manager) {
            StateEntry latest = manager.currentState();
            // Only a strictly newer config wins: a current version of 5 skips a queued 4, while a
            // queued 5 goes ahead.
            if (latest != null && latest.getConfig().getVersion() > version) {
                Logger.debug(SyncStateManager.TAG, "skipped an older config");
                return;
            }
            StateEntry previous = manager.currentState.getEntry();
            // The entry becomes current before tryProcessEvent runs, and the earlier entry is kept
            // so it can be put back.
            manager.currentState.setEntry(entry);
            if (!manager.tryProcessEvent(config, results, entry, ids, context)) {
                manager.currentState.setEntry(previous); // a config that cannot be evaluated is not taken
            }
        }
    }
}
