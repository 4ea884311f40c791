/*
 * Converts the three enum outcomes of a node's rules into three booleans that the node's
 * descendants read.
 */
package com.apptimize;

/**
 * The outcome of a node's targeting rules, seen by the node's descendants.
 */
class RuleResult {
    public final boolean sampled;
    public final boolean excluded;
    public final boolean included;

    RuleResult(VisibilityState visibility, ResultKind kind, SampleKind sample) {
        // Each field comes from a different argument: sampled from visibility, excluded from the
        // ResultKind, included from the SampleKind, so SAMPLED sets included, not sampled.
        this.sampled = visibility == VisibilityState.SHOWN;
        this.excluded = kind == ResultKind.MATCHED;
        this.included = sample == SampleKind.SAMPLED;
    }

    /**
     * The result above the first node with rules: shown, nothing excluded, no rule failed.
     */
    static RuleResult defaults() {
        return new RuleResult(VisibilityState.SHOWN, ResultKind.UNMATCHED, SampleKind.SAMPLED);
    }
}
