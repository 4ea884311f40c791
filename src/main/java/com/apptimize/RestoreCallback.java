/*
 * Final step of restoring a stored state, holding everything that handleUpdate needs.
 */
package com.apptimize;

import java.util.Set;

/**
 * Ends the restore of a stored experiment state: evaluates it (unless a newer one is current),
 * then runs the completion callback.
 */
class RestoreCallback extends Callback {
    final SyncStateManager manager;
    final BaseConfig config;
    final ResultSet results;
    final StateEntry entry;
    final Set<Long> ids;
    final EvalContext context;
    /**
     * The continuation run once the restored state has been handed to the manager.
     */
    final Callback next;

    RestoreCallback(SyncStateManager manager, BaseConfig config, ResultSet results, StateEntry entry,
                    Set<Long> ids, EvalContext context, Callback next) {
        this.manager = manager;
        this.config = config;
        this.results = results;
        this.entry = entry;
        this.ids = ids;
        this.context = context;
        this.next = next;
    }

    @Override
    public void run() {
        // next runs only after handleUpdate returns, so if handleUpdate throws, next does not run.
        manager.handleUpdate(config, results, entry, ids, context);
        next.run();
    }
}
