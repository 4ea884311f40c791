/*
 * Callback that calls rebuild on its ViewItem when run, deferring the rebuild until it is
 * executed.
 */
package com.apptimize;

class NodeUpdateTask extends Callback {
    final ViewItem node;

    final NodeUpdater nodeUpdater;

    NodeUpdateTask(NodeUpdater nodeUpdater, ViewItem node) {
        this.nodeUpdater = nodeUpdater;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.rebuild();
    }
}
