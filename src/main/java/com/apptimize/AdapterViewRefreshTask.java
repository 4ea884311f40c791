/*
 * Callback that, when run, calls refresh on the AdapterViewNode it was built with, so the refresh
 * can be queued and run later.
 */
package com.apptimize;

class AdapterViewRefreshTask extends Callback {
    final AdapterViewNode adapterViewNode;

    final AdapterViewRefresher adapterRefresher;

    AdapterViewRefreshTask(AdapterViewRefresher adapterRefresher, AdapterViewNode adapterViewNode) {
        this.adapterRefresher = adapterRefresher;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
