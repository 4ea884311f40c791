/*
 * A rule value provider whose lookup ignores the evaluation context and always returns the text it
 * was built with.
 */
package com.apptimize;

/**
 * A rule value that is the literal text itself.
 */
class LiteralProvider extends Provider {
    LiteralProvider(String literal) {
        super(literal);
    }

    @Override
    Object lookup(EvalContext context) {
        return name;
    }
}
