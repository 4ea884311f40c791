package com.apptimize;

/**
 * Pushes true for a color node when the enclosing value is true and one of the
 * node's ranges holds the walker's current value; the filter starts out true.
 */
class ExperimentRangeFilter extends ScopedValueStack<AllocationNode, Boolean> {
    NodeWalker gate;

    public ExperimentRangeFilter() {
        super(AllocationNode.class, true);
    }

    @Override
    protected Boolean transform(AllocationNode color) {
        int level = RuntimeFlags.level;
        boolean value = current();

        for (ValueRange activeRange : color.getAllocation().getRanges()) {
            if (value &&
                    NodeWalker.getBucket(gate) >= activeRange.getStart() &&
                    NodeWalker.getBucket(gate) < activeRange.getEnd()) {
                return true;
            }
            if (level != 0) break;
        }

        return false;
    }

    static NodeWalker _access$1402(ExperimentRangeFilter filter, NodeWalker source) {
        filter.gate = source;
        return source;
    }
}
