/*
 * Reduces ApplicationCallbacks.ActivityListener to one hook: a resume is reported as
 * onActivityShown, and start, stop and pause are ignored.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Base for listeners told when an activity is shown (resumed); registers itself with the given callbacks.
 */
abstract class ActivityListenerBase implements ApplicationCallbacks.ActivityListener {
    ActivityListenerBase(ApplicationCallbacks source) {
        // With a null source nothing is registered here, and other code must add the listener to
        // an ApplicationCallbacks before it gets any events.
        if (source != null) {
            source.registerListener(this);
        }
    }

    protected abstract void onActivityShown(Activity activity);

    @Override
    public void onActivityResumed(Activity activity) {
        onActivityShown(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }
}
