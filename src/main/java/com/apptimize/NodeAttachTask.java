/*
 * Attaches each component node of the apply task's tree to the tree's applier, in order.
 * ComponentTree.guard is read once before the loop; if it is nonzero, only the first node is
 * attached.
 */
package com.apptimize;

class NodeAttachTask extends Callback {
    final ApplyConfigTask applyTask;

    NodeAttachTask(ApplyConfigTask applyTask) {
        this.applyTask = applyTask;
    }

    @Override
    public void run() {
        int guard = ComponentTree.guard;
        for (ComponentNode node : this.applyTask.tree.getNodes()) {
            node.attach(this.applyTask.tree.applier);
            if (guard != 0) {
                return;
            }
        }
    }
}
