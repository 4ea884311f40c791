package com.apptimize;

import java.util.List;

/**
 * Collects every variant (test) node of a config.
 */
class OverrideCollector extends DefaultVisitor {
    final Experiment experiment;
    final List<GroupNode> result;

    OverrideCollector(Experiment experiment, List<GroupNode> result) {
        this.experiment = experiment;
        this.result = result;
    }

    @Override
    public boolean visit(GroupNode groupNode) {
        result.add(groupNode);
        return false;
    }
}
