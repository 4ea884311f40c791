/*
 * Runs a NodeWalker pass over a shared FilterState: handle answers false once sampling fails, and
 * otherwise stores each Variant met while the bundle collector is non-null.
 */
package com.apptimize;

/**
 * Walks a config collecting the variants of the bundles whose rules hold for the user as preloaded
 * variants; children of a node whose rules fail are not walked.
 */
class FilterWalker extends NodeWalker {
    final FilterState state;

    FilterWalker(FilterState state) {
        this.state = state;
    }

    @Override
    public FilterWalker addFilter(ScopedValueStack<?, ?> filter) {
        super.addFilter(filter);
        return this;
    }

    @Override
    protected boolean handle(Node node) {
        if (!state.ruleEvaluator.isSampled()) {
            return false;
        }
        if (node instanceof Variant && state.collector.current() != null) {
            Variant variant = (Variant) node;
            // A later variant with the same key replaces the earlier one in the map.
            state.preloadedVariants.put(variant.getKey(), variant);
        }
        return true;
    }
}
