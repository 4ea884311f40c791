package com.apptimize;

/**
 * A preloaded variant that overrides the value of a variable.
 */
public abstract class OverrideVariant extends Variant {
    public OverrideVariant(String name, boolean isDefault, ExperimentContext params, Action action) {
        super(name, isDefault, params, action);
    }
}
