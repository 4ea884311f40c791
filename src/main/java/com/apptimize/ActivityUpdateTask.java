/*
 * Callback that, when run, reports its stored activity to the given HierarchyReporter through the
 * static HierarchyReporter.onActivityUpdate.
 */
package com.apptimize;

import android.app.Activity;

class ActivityUpdateTask extends Callback {
    final Activity activity;

    final HierarchyReporter reporter;

    ActivityUpdateTask(HierarchyReporter reporter, Activity activity) {
        this.reporter = reporter;
        this.activity = activity;
    }

    @Override
    public void run() {
        HierarchyReporter.onActivityUpdate(this.reporter, this.activity);
    }
}
