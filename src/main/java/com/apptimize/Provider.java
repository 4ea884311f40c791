/*
 * Base for the named value sources of targeting rules; subclasses supply lookup, and resolve
 * caches its result for each context.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a targeting rule takes the value it compares: a named value read from an EvalContext.
 * The value is kept for the context it was read from until reset().
 */
abstract class Provider {
    final String name;
    private EvalContext resolvedFor;
    private Object resolved;

    Provider(String name) {
        this.name = name;
    }

    /**
     * Writes the provider's name into a rule, under the same blank key that Condition.fromJson reads.
     */
    void writeTo(JSONObject json) throws JSONException {
        json.put("", name);
    }

    /**
     * True when the value is a version, compared part by part.
     */
    boolean isVersion(EvalContext context) {
        return false;
    }

    synchronized Object resolve(EvalContext context) {
        // Contexts are compared by identity, and a null result is cached too. lookup runs once per
        // context object, so alternating contexts A, B, A run lookup three times.
        if (resolvedFor != context) {
            resolved = lookup(context);
            resolvedFor = context;
        }
        return resolved;
    }

    synchronized void reset() {
        // Makes the next resolve call lookup again, even for the same context.
        resolvedFor = null;
        resolved = null;
    }

    abstract Object lookup(EvalContext context);
}
