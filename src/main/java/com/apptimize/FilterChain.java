/*
 * Combines three filters into one boolean per pushed node, kept in a scoped stack.
 */
package com.apptimize;

/**
 * True below a node that is selected for the user: its rules hold, and its allocation range holds
 * the user's bucket or it is a triggered variant.
 */
class FilterChain extends ScopedValueStack<Node, Boolean> {
    ExperimentRangeFilter rangeFilter;
    RuleEvaluator ruleEvaluator;
    TriggeredIdFilter idFilter;

    FilterChain() {
        super(Node.class, true);
    }

    @Override
    protected Boolean transform(Node node) {
        // All three collaborators must be assigned before the first push; e.g. sampled, range
        // false, id true gives true.
        return ruleEvaluator.isSampled() && (rangeFilter.current() || idFilter.current());
    }
}
