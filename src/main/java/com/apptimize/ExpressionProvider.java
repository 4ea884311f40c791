/*
 * Looks up a rule value by name in the context's maps.
 */
package com.apptimize;

/**
 * A rule value read from the user's attributes by name, else from the feature flags.
 */
class ExpressionProvider extends Provider {
    ExpressionProvider(String expression) {
        super(expression);
    }

    @Override
    Object lookup(EvalContext context) {
        Object value = context.getAttributes() == null ? null : context.getAttributes().get(name);
        // Attributes take precedence. Flags are consulted only when the attribute is absent or
        // null, and either map may be null.
        if (value == null && context.getFlags() != null) {
            value = context.getFlags().get(name);
        }
        return value;
    }
}
