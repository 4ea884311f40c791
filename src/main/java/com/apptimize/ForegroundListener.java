/*
 * Callback pair: one for the whole app reaching the foreground, one per activity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Told when the app, or one of its activities, comes to the foreground.
 */
interface ForegroundListener {
    void onForeground();

    void onActivityForeground(Activity activity);
}
