/*
 * Gathers into one set the keys of each visited node's include and exclude conditions, using the
 * rule evaluator's context. idFilter and ruleEvaluator must be set before collect is called.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the keys that the rules of the reached nodes use.
 */
class KeyCollector {
    TriggeredIdFilter idFilter;
    RuleEvaluator ruleEvaluator;
    final Set<String> keys = new HashSet<String>();

    /**
     * Adds the keys of the node's rules; returns true when the node's children are reached too.
     */
    boolean collect(Node node) {
        if (node instanceof TargetProvider) {
            add(((TargetProvider) node).getIncluded());
            add(((TargetProvider) node).getExcluded());
        }
        // Children are walked only while the evaluator is sampled or the id filter's current value
        // is true.
        return ruleEvaluator.isSampled() || idFilter.current();
    }

    private void add(List<Condition> conditions) {
        if (conditions == null) {
            return;
        }
        for (Condition condition : conditions) {
            keys.addAll(condition.keysFor(ruleEvaluator.getContext()));
        }
    }
}
