/*
 * Callback that calls refresh on its ViewItem when run, so the refresh can be queued for later.
 */
package com.apptimize;

class NodeRefreshTask extends Callback {
    final ViewItem node;

    final NodeRefresher nodeRefresher;

    NodeRefreshTask(NodeRefresher nodeRefresher, ViewItem node) {
        this.nodeRefresher = nodeRefresher;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
