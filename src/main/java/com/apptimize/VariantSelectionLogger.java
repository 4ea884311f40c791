/*
 * A config visitor that logs one verbose line for each GroupNode. The line holds the variant id
 * and the current answers of the rule evaluator, the triggered-id filter and the filter chain.
 */
package com.apptimize;

/**
 * Logs, for each variant of the config, whether its rules hold, whether it is triggered and
 * whether it is selected for the user; with a tag it logs under that tag.
 */
class VariantSelectionLogger extends DefaultVisitor {
    final String tag;
    /**
     * The constructor does not set these three fields, so they must be assigned before the first
     * visit, or visit throws NullPointerException.
     */
    RuleEvaluator ruleEvaluator;
    TriggeredIdFilter idFilter;
    FilterChain filterChain;

    VariantSelectionLogger(String tag) {
        // A null tag falls back to the class's simple name.
        this.tag = tag != null ? tag : VariantSelectionLogger.class.getSimpleName();
    }

    @Override
    public boolean visit(GroupNode group) {
        Logger.verbose(tag, "variant " + group.getVariantId()
                + " sampled=" + ruleEvaluator.isSampled()
                + " triggered=" + idFilter.current()
                + " selected=" + filterChain.current());
        return false;
    }
}
