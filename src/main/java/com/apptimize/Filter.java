/*
 * Adapts Visitor so a subclass writes a single test: every typed visit forwards its node to
 * matches and returns that answer unchanged, so a walk over any mix of node types gets one
 * consistent yes or no.
 */
package com.apptimize;

/**
 * A visitor that answers every node type with the same test.
 */
public abstract class Filter implements Visitor {
    public abstract boolean matches(Node node);

    @Override public boolean visit(Experiment experiment) { return matches(experiment); }
    @Override public boolean visit(ItemBundle bundle) { return matches(bundle); }
    @Override public boolean visit(TestNode testNode) { return matches(testNode); }
    @Override public boolean visit(AllocationNode allocationNode) { return matches(allocationNode); }
    @Override public boolean visit(GroupNode groupNode) { return matches(groupNode); }
    @Override public boolean visit(LeafNode leaf) { return matches(leaf); }
    @Override public boolean visit(VariableNode variableNode) { return matches(variableNode); }
    @Override public boolean visit(TriggerNode triggerNode) { return matches(triggerNode); }
}
