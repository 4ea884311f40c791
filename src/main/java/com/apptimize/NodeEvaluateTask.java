/*
 * Callback that calls evaluate on its ViewItem when run, so the evaluation can be queued for
 * later.
 */
package com.apptimize;

class NodeEvaluateTask extends Callback {
    final ViewItem node;

    final NodeEvaluator nodeEvaluator;

    NodeEvaluateTask(NodeEvaluator nodeEvaluator, ViewItem node) {
        this.nodeEvaluator = nodeEvaluator;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.evaluate();
    }
}
