/*
 * App lifecycle callbacks; only the start and resume calls carry the Activity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Told when the app comes to the foreground, comes back to it, or goes to the background.
 */
public interface LifecycleListener {
    void onAppStarted(Activity activity);

    void onAppResumed(Activity activity);

    void onAppStopped();
}
