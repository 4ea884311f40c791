package com.apptimize;

/**
 * Pushes true for an allocation node when the enclosing value is true and one of the
 * node's ranges holds the walker's current bucket; the filter starts out true.
 */
class ExperimentRangeFilter extends ScopedValueStack<AllocationNode, Boolean> {
    NodeWalker gate;

    public ExperimentRangeFilter() {
        super(AllocationNode.class, true);
    }

    @Override
    protected Boolean transform(AllocationNode allocation) {
        int level = RuntimeFlags.level;
        boolean value = current();

        for (ValueRange activeRange : allocation.getAllocation().getRanges()) {
            if (value &&
                    NodeWalker.getBucket(gate) >= activeRange.getStart() &&
                    NodeWalker.getBucket(gate) < activeRange.getEnd()) {
                return true;
            }
            if (level != 0) break;
        }

        return false;
    }

    static NodeWalker setGate(ExperimentRangeFilter filter, NodeWalker source) {
        filter.gate = source;
        return source;
    }
}
