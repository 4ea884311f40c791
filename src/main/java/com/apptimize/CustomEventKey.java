/*
 * getKey returns name(), so renaming a constant changes the kind string that CustomEvent writes to
 * JSON.
 */
package com.apptimize;

/**
 * The kind of a tracked custom event; its key and counter prefix are the constant's name.
 */
public enum CustomEventKey {
    CUSTOM,
    INTERNAL,
    PASSIVE,
    CONTINUOUS,
    CONTINUOUS_GROUPED;

    public String getKey() {
        return name();
    }

    public String getV3Prefix() {
        return name();
    }
}
