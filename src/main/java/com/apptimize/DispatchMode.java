/*
 * Three constants; ordinal values follow the declaration order, so reordering them changes
 * ordinal().
 */
package com.apptimize;

/**
 * How EventDispatcher runs its actions: under its lock, or on the main thread.
 */
public enum DispatchMode {
    ENABLED,
    DISABLED,
    MAIN_THREAD
}
