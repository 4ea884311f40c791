/*
 * A visitor over a config's nodes that appends the dependency of each VariableNode it visits to
 * the caller's list.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects the dependency of every variable node of a config.
 */
class Collector extends DefaultVisitor {
    final Experiment experiment;
    /**
     * Owned by the caller, which reads it after the visit; duplicate dependencies are kept.
     */
    final List<Dependency> result;

    Collector(Experiment experiment, List<Dependency> result) {
        this.experiment = experiment;
        this.result = result;
    }

    @Override
    public boolean visit(VariableNode variableNode) {
        result.add(variableNode.getDependency());
        return false;
    }
}
