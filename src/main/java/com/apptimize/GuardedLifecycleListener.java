package com.apptimize;

import android.app.Activity;

/**
 * Forwards lifecycle events to a delegate, unless the guard is enabled.
 */
class GuardedLifecycleListener implements ForegroundListener {
    private final DeviceSwitch guard;
    private final ForegroundListener delegate;

    public GuardedLifecycleListener(DeviceSwitch guard, ForegroundListener delegate){
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onForeground() {
        if (guard != null && guard.isEnabled())
            return;

        delegate.onForeground();

        // The guard may have become enabled while the delegate ran
        if (guard != null && guard.isEnabled())
            LifecycleFlusher.stopFlushing();
    }

    @Override
    public void onActivityForeground(Activity activity) {
        if (guard != null && guard.isEnabled())
            return;

        delegate.onActivityForeground(activity);

        // The guard may have become enabled while the delegate ran
        if (guard != null && guard.isEnabled())
            LifecycleFlusher.stopFlushing();
    }

}
