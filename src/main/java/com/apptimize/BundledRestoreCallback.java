/*
 * Wraps another Callback and runs it under the manager's monitor.
 */
package com.apptimize;

/**
 * Ends the restore of a bundled config, whose snapshot was read from the cache: runs the
 * completion callback with the manager's lock held, so that it sees the restored snapshot.
 */
class BundledRestoreCallback extends Callback {
    final SyncStateManager manager;
    final Callback next;

    BundledRestoreCallback(SyncStateManager manager, Callback next) {
        this.manager = manager;
        this.next = next;
    }

    @Override
    public void run() {
        // Locks the manager instance itself, so next cannot overlap code synchronized on that
        // manager; an exception from next propagates after the lock is released.
        synchronized (manager) {
            next.run();
        }
    }
}
