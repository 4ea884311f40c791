/*
 * Adds no behaviour of its own; it only passes the name, the default flag and both rule sets to
 * Variant for its subclasses.
 */
package com.apptimize;

/**
 * A preloaded variant that overrides the value of a variable.
 */
public abstract class OverrideVariant extends Variant {
    public OverrideVariant(String name, boolean isDefault, RequiredRules params, ExclusionRules excluded) {
        super(name, isDefault, params, excluded);
    }
}
