/*
 * Holds a variable's definition and registers the variable with VariableRegistry while it is being
 * constructed.
 */
package com.apptimize;

/**
 * A dynamic variable of the app: its name, type, code default value and, for dictionaries, the element type.
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String backingClassName;

    public ApptimizeVar(String name, String type, T defaultValue, String backingClassName) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.backingClassName = backingClassName;
        // Registration runs after all four fields are assigned, so the registry always receives
        // them set.
        VariableRegistry.register(this);
    }
}
