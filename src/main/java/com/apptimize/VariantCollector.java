/*
 * A visitor that adds every GroupNode it reaches to the caller's list. It returns false so that
 * the walk carries on, and it keeps the experiment only as a field.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects every variant (test) node of a config.
 */
class VariantCollector extends DefaultVisitor {
    final Experiment experiment;
    final List<GroupNode> result;

    VariantCollector(Experiment experiment, List<GroupNode> result) {
        this.experiment = experiment;
        this.result = result;
    }

    @Override
    public boolean visit(GroupNode groupNode) {
        result.add(groupNode);
        return false;
    }
}
