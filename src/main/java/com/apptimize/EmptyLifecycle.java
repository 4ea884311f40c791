/*
 * Lifecycle whose start and stop callbacks do nothing.
 */
package com.apptimize;

public class EmptyLifecycle extends LifecycleBase {
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
