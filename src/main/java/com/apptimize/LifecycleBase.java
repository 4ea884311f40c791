/*
 * Abstract pair of start and stop hooks for subclasses to implement.
 */
package com.apptimize;

/**
 * Something that is started and stopped with the SDK.
 */
public abstract class LifecycleBase {
    public abstract void onStart();

    public abstract void onStop();
}
