/*
 * Scoped flag over GroupNodes that starts false and turns true at a group whose variant id is in
 * the triggered set, then stays true for groups nested below.
 */
package com.apptimize;

import java.util.Set;

/**
 * True below a variant whose id is one of the triggered (pending) ids.
 */
class TriggeredIdFilter extends ScopedValueStack<GroupNode, Boolean> {
    private final Set<Long> triggeredIds;

    TriggeredIdFilter(Set<Long> triggeredIds) {
        super(GroupNode.class, false);
        this.triggeredIds = triggeredIds;
    }

    @Override
    protected Boolean transform(GroupNode group) {
        // For example, a group with id 5 in the set gives true, and an inner group with id 9 not
        // in the set still gives true through current().
        return current() || triggeredIds.contains(group.getVariantId());
    }
}
