/*
 * Implements Visitor with every visit method doing nothing and returning false, so a subclass
 * overrides only the node types it handles and inherits false for the rest.
 */
package com.apptimize;

public class DefaultVisitor implements Visitor {
    @Override
    public boolean visit(final Experiment experiment) { return false; }
    @Override
    public boolean visit(final ItemBundle bundle) { return false; }
    @Override
    public boolean visit(final TestNode testNode) { return false; }
    @Override
    public boolean visit(final AllocationNode allocationNode) { return false; }
    @Override
    public boolean visit(final GroupNode groupNode) { return false; }
    @Override
    public boolean visit(final LeafNode leaf) { return false; }
    @Override
    public boolean visit(final VariableNode variableNode) { return false; }
    @Override
    public boolean visit(final TriggerNode triggerNode) { return false; }
}
