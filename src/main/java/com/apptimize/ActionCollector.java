/*
 * A visitor that appends each ItemBundle it is offered to the result list the caller owns, in the
 * order the bundles are visited; the experiment is kept in a field for callers.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects every event bundle of a config.
 */
class ActionCollector extends DefaultVisitor {
    final Experiment experiment;
    final List<PendingEvent> result;

    ActionCollector(Experiment experiment, List<PendingEvent> result) {
        this.experiment = experiment;
        this.result = result;
    }

    @Override
    public boolean visit(ItemBundle bundle) {
        result.add(bundle);
        // The false result goes back through the accept call that invoked visit.
        return false;
    }
}
