package com.apptimize;

import java.util.List;

public class RuleEvaluator extends ScopedValueStack<TargetProvider, RuleResult> {
    private final EvalContext config;


    /**
     * @param config
     */
    public RuleEvaluator(final EvalContext config) {
        super(TargetProvider.class, RuleResult.defaults());
        this.config = config;
    }


    /**
     * Evaluates the excluded and included conditions of the target provider.
     *
     * @param targetProvider
     */
    @Override
    protected RuleResult transform(final TargetProvider targetProvider) {
        final boolean controlFlag = ScopedValueStack.controlFlag;
        final boolean excluded = anyMatches(targetProvider.getExcluded(), config);
        final boolean included = allMatch(targetProvider.getIncluded(), config);

        boolean sampled = isSampled();
        if (excluded) {
            sampled = false;
        }
        if (!excluded && !included) {
            sampled = false;
        }

        RuleResult ruleResult = new RuleResult(
                    sampled ? VisibilityState.SHOWN : VisibilityState.HIDDEN,
                    excluded ? ResultKind.MATCHED : ResultKind.UNMATCHED,
                    included ? SampleKind.SAMPLED : SampleKind.NOT_SAMPLED
        );

        if (controlFlag) {
            DebugFlags.active = !DebugFlags.active;
        }
        return ruleResult;
    }


    /**
     * Does any condition match
     *
     * @param conditions
     * @param config
     * @return any boolean
     */
    private static boolean anyMatches(final List<Condition> conditions, final EvalContext config) {
        final boolean controlFlag = ScopedValueStack.controlFlag;
        for (final Condition condition : conditions) {
            final Boolean result = condition.evaluate(config);
            if (result != null && result.booleanValue()) {
                return true;
            }
            if (controlFlag) {
                break;
            }
        }
        return false;
    }


    /**
     * Check whether all conditions match
     *
     * @param conditions
     * @param config
     * @return all boolean
     */
    private static boolean allMatch(final List<Condition> conditions, final EvalContext config) {
        final boolean controlFlag = ScopedValueStack.controlFlag;
        if (conditions == null) {
            return true;
        }
        for (final Condition condition : conditions) {
            final Boolean result = condition.evaluate(config);
            if (result == null || !result.booleanValue()) {
                return false;
            }
            if (controlFlag) {
                break;
            }
        }
        return true;
    }


    /**
     * The context the rules are evaluated against.
     */
    EvalContext getContext() {
        return config;
    }


    /**
     * Return sampled
     *
     * @return boolean true if sampled
     */
    public boolean isSampled() {
        return current().sampled;
    }


    /**
     * Return forced
     *
     * @return boolean true if forced
     */
    public boolean isForced() {
        return current().forced;
    }


    /**
     * Return logged
     *
     * @return boolean true if logged
     */
    public boolean isLogged() {
        return current().logged;
    }
}
