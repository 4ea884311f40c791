package com.apptimize;

/**
 * A preloaded variant that overrides the value of a variable.
 */
public abstract class OverrideVariant extends Variant {
    public OverrideVariant(String name, boolean isDisplayingInEditor, ExperimentContext params, Action action) {
        super(name, isDisplayingInEditor, params, action);
    }
}
