/*
 * Bundles the maps and list one filter pass writes into with the environment; the constructor
 * leaves collector and ruleEvaluator null, so both must be assigned before FilterWalker.handle
 * runs.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * The state of a FilterWalker pass: the preloaded variants it fills by name, next to the test ids
 * and dependencies of the same evaluation.
 */
class FilterState {
    final Map<String, Variant> preloadedVariants;
    final Map<String, Long> testIds;
    final List<Dependency> deps;
    final Environment env;
    ItemBundleStack collector;
    RuleEvaluator ruleEvaluator;

    FilterState(Map<String, Variant> preloadedVariants, Map<String, Long> testIds, List<Dependency> deps,
                Environment env) {
        this.preloadedVariants = preloadedVariants;
        this.testIds = testIds;
        this.deps = deps;
        this.env = env;
    }
}
