/*
 * Callback that calls refresh on its ViewItem when run, deferring the call until it is executed.
 */
package com.apptimize;

class NodeReloadTask extends Callback {
    final ViewItem node;

    final NodeReloader nodeReloader;

    NodeReloadTask(NodeReloader nodeReloader, ViewItem node) {
        this.nodeReloader = nodeReloader;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
