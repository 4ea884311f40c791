/*
 * Callback that, when run, calls refresh on its AdapterViewNode, so the refresh can be posted as a
 * Callback and run later.
 */
package com.apptimize;

class AdapterViewSyncTask extends Callback {
    final AdapterViewNode adapterViewNode;

    final AdapterViewSyncer adapterSyncer;

    AdapterViewSyncTask(AdapterViewSyncer adapterSyncer, AdapterViewNode adapterViewNode) {
        this.adapterSyncer = adapterSyncer;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
