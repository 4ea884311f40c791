package com.apptimize;

/**
 * The outcome of a node's targeting rules, seen by the node's descendants.
 */
class RuleResult {
    public final boolean sampled;
    public final boolean forced;
    public final boolean logged;

    RuleResult(VisibilityState visibility, ResultKind kind, SampleKind sample) {
        this.sampled = visibility == VisibilityState.SHOWN;
        this.forced = kind == ResultKind.MATCHED;
        this.logged = sample == SampleKind.SAMPLED;
    }

    /**
     * The result above the first node with rules: shown, nothing excluded, no rule failed.
     */
    static RuleResult defaults() {
        return new RuleResult(VisibilityState.SHOWN, ResultKind.UNMATCHED, SampleKind.SAMPLED);
    }
}
