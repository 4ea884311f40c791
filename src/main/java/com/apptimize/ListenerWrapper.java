/*
 * Decorates a LifecycleListener with a DeviceSwitch check: each event is dropped while the switch
 * is off and forwarded otherwise. A null switch never blocks.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Forwards the app lifecycle events to a listener while the SDK is enabled on this device.
 */
class ListenerWrapper implements LifecycleListener {
    private final DeviceSwitch guard;
    private final LifecycleListener delegate;

    ListenerWrapper(DeviceSwitch guard, LifecycleListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    private boolean isBlocked() {
        return guard != null && !guard.isEnabled();
    }

    @Override
    public void onAppStarted(Activity activity) {
        if (isBlocked()) {
            return;
        }
        delegate.onAppStarted(activity);
        // The switch is read again after the delegate runs; if it is now off, every pending
        // lifecycle flush is cancelled.
        if (isBlocked()) {
            LifecycleFlusher.stopFlushing();
        }
    }

    @Override
    public void onAppResumed(Activity activity) {
        if (isBlocked()) {
            return;
        }
        delegate.onAppResumed(activity);
        if (isBlocked()) {
            LifecycleFlusher.stopFlushing();
        }
    }

    @Override
    public void onAppStopped() {
        if (isBlocked()) {
            return;
        }
        delegate.onAppStopped();
        if (isBlocked()) {
            LifecycleFlusher.stopFlushing();
        }
    }
}
