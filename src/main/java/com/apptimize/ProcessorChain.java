/*
 * Combines two visitors into one, so a single walk over config nodes drives both at each node.
 */
package com.apptimize;

/**
 * Hands each node to two visitors in turn.
 */
class ProcessorChain implements Visitor {
    /**
     * Always visits before second, because Java evaluates operands left to right.
     */
    final Visitor first;
    final Visitor second;

    ProcessorChain(Visitor first, Visitor second) {
        this.first = first;
        this.second = second;
    }

    /**
     * The non-short-circuit | makes the second visitor always see the node. The result is true if
     * either visitor returns true: true | false gives true, and both visitors still run.
     */
    @Override public boolean visit(Experiment experiment) { return first.visit(experiment) | second.visit(experiment); }
    @Override public boolean visit(ItemBundle bundle) { return first.visit(bundle) | second.visit(bundle); }
    @Override public boolean visit(TestNode testNode) { return first.visit(testNode) | second.visit(testNode); }
    @Override public boolean visit(AllocationNode allocationNode) { return first.visit(allocationNode) | second.visit(allocationNode); }
    @Override public boolean visit(GroupNode groupNode) { return first.visit(groupNode) | second.visit(groupNode); }
    @Override public boolean visit(LeafNode leaf) { return first.visit(leaf) | second.visit(leaf); }
    @Override public boolean visit(VariableNode variableNode) { return first.visit(variableNode) | second.visit(variableNode); }
    @Override public boolean visit(TriggerNode triggerNode) { return first.visit(triggerNode) | second.visit(triggerNode); }
}
