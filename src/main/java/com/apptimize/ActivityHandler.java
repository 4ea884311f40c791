/*
 * ActivityTask implements this and adds a name that is taken at construction.
 */
package com.apptimize;

import android.app.Activity;

/**
 * A task that runs on the UI thread with the current Activity.
 */
interface ActivityHandler {
    void execute(Activity activity);
}
