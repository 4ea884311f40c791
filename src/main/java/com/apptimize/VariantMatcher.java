/*
 * Visits group nodes. When a node carries the requested variant ID, it is stored in the shared
 * reference and true is returned. Other nodes return false and leave the reference unchanged.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantMatcher extends DefaultVisitor {
    final Experiment experiment;
    final long variantId;
    final AtomicReference found;

    VariantMatcher(Experiment experiment, long variantId, AtomicReference found) {
        super();
        this.experiment = experiment;
        this.variantId = variantId;
        this.found = found;
    }

    @Override
    public boolean visit(GroupNode match) {
        if (match.getVariantId() == variantId) {
            found.set(match);
            return true;
        }
        return false;
    }

}
