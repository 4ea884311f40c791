/*
 * Subclasses implement run; getLabel defaults to the runtime class's simple name and may be
 * overridden.
 */
package com.apptimize;

/**
 * Base of the SDK's tasks: a Runnable with a label for tracing.
 */
public abstract class Callback implements Runnable {
    @Override
    public abstract void run();

    public String getLabel() {
        return getClass().getSimpleName();
    }
}
