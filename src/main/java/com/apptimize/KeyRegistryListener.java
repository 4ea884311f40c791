/*
 * Before the manager has a snapshot it reports no key URLs, so the registry fetches nothing.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Set;

/**
 * Joins the KeyRegistry to the ExperimentManager: it names the key sets the current snapshot uses,
 * and re-evaluates the experiments when a key set arrives.
 */
class KeyRegistryListener {
    final ExperimentManager manager;

    KeyRegistryListener(ExperimentManager manager) {
        this.manager = manager;
    }

    Set<String> getKeyUrls() {
        Snapshot snapshot = manager.getSnapshot();
        return snapshot == null ? Collections.<String>emptySet() : snapshot.getKeys();
    }

    void onKeysChanged() {
        // The registry's log tag marks this refresh as caused by a key-set change.
        manager.refreshForChange(KeyRegistry.logTag);
    }
}
