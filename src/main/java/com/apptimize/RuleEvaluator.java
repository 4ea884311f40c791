package com.apptimize;

import java.util.List;

public class RuleEvaluator extends ScopedValueStack<TargetProvider, RuleResult> {
    private final EvalContext context;


    /**
     * @param context
     */
    public RuleEvaluator(final EvalContext context) {
        super(TargetProvider.class, RuleResult.defaults());
        this.context = context;
    }


    /**
     * Evaluates the excluded and included conditions of the target provider.
     *
     * @param targetProvider
     */
    @Override
    protected RuleResult transform(final TargetProvider targetProvider) {
        final boolean controlFlag = ScopedValueStack.controlFlag;
        final boolean excluded = anyMatches(targetProvider.getExcluded(), context);
        final boolean included = allMatch(targetProvider.getIncluded(), context);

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
     * @param context
     * @return any boolean
     */
    private static boolean anyMatches(final List<Condition> conditions, final EvalContext context) {
        final boolean controlFlag = ScopedValueStack.controlFlag;
        for (final Condition condition : conditions) {
            final Boolean result = condition.evaluate(context);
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
     * @param context
     * @return all boolean
     */
    private static boolean allMatch(final List<Condition> conditions, final EvalContext context) {
        final boolean controlFlag = ScopedValueStack.controlFlag;
        if (conditions == null) {
            return true;
        }
        for (final Condition condition : conditions) {
            final Boolean result = condition.evaluate(context);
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
        return context;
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
     * Return excluded
     *
     * @return boolean true if excluded
     */
    public boolean isExcluded() {
        return current().excluded;
    }


    /**
     * Return included
     *
     * @return boolean true if included
     */
    public boolean isIncluded() {
        return current().included;
    }
}
