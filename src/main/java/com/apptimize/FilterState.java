package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * The state of a FilterWalker pass: the preloaded variants it fills by name, next to the test ids
 * and dependencies of the same evaluation.
 */
class FilterState {
    final Map<String, Variant> messages;
    final Map<String, Long> conditions;
    final List<Dependency> deps;
    final Environment env;
    ItemBundleStack collector;
    RuleEvaluator ruleEvaluator;

    FilterState(Map<String, Variant> messages, Map<String, Long> conditions, List<Dependency> deps,
                Environment env) {
        this.messages = messages;
        this.conditions = conditions;
        this.deps = deps;
        this.env = env;
    }
}
