/*
 * The contract for walking the config tree, with one visit overload for each node type; each
 * overload returns true to stop a search and false to go on.
 */
package com.apptimize;

/**
 * Visits the nodes of the experiment config tree; returning true stops a search.
 */
public interface Visitor {
    boolean visit(Experiment experiment);

    boolean visit(ItemBundle bundle);

    boolean visit(TestNode testNode);

    boolean visit(AllocationNode allocationNode);

    boolean visit(GroupNode groupNode);

    boolean visit(LeafNode leaf);

    boolean visit(VariableNode variableNode);

    boolean visit(TriggerNode triggerNode);
}
