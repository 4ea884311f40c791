/*
 * Subclasses supply handle and may set the bucket. Every visit method routes to the same walk, so
 * all node types are treated alike. Filters are entered in the order they were added and exited in
 * reverse, so they nest like scopes around each subtree.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a config tree depth-first: each node is entered in every filter, handled, its
 * children walked, then left in reverse order. It holds the bucket value of the walk, which
 * the range filter compares with an allocation's ranges.
 */
public abstract class NodeWalker implements Visitor {
    private final List<ScopedValueStack<?, ?>> filters = new ArrayList<ScopedValueStack<?, ?>>();
    private int bucket;

    public NodeWalker addFilter(ScopedValueStack<?, ?> filter) {
        filters.add(filter);
        return this;
    }

    protected void setBucket(int bucket) {
        this.bucket = bucket;
    }

    static int getBucket(NodeWalker walker) {
        return walker.bucket;
    }

    /**
     * Handles a node after the filters have entered it.
     *
     * @return true to walk the node's children
     */
    protected abstract boolean handle(Node node);

    private boolean walk(Node node) {
        for (ScopedValueStack<?, ?> filter : filters) {
            filter.enter(node);
        }
        if (handle(node)) {
            for (Node child : node.getChildren()) {
                child.accept(this);
            }
        }
        // The exit loop runs even when handle returned false, so every filter that entered a node
        // also exits it. For example, filters added as A then B exit as B then A.
        for (int i = filters.size() - 1; i >= 0; i--) {
            filters.get(i).exit(node);
        }
        // walk always returns false, so every visit method returns false whatever the node.
        return false;
    }

    @Override public boolean visit(Experiment experiment) { return walk(experiment); }
    @Override public boolean visit(ItemBundle bundle) { return walk(bundle); }
    @Override public boolean visit(TestNode testNode) { return walk(testNode); }
    @Override public boolean visit(AllocationNode allocationNode) { return walk(allocationNode); }
    @Override public boolean visit(GroupNode groupNode) { return walk(groupNode); }
    @Override public boolean visit(LeafNode leaf) { return walk(leaf); }
    @Override public boolean visit(VariableNode variableNode) { return walk(variableNode); }
    @Override public boolean visit(TriggerNode triggerNode) { return walk(triggerNode); }
}
