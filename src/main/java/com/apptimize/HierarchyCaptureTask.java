/*
 * Callback that forwards its activity, screenshot bitmap and view hierarchy to
 * HierarchyReporter.captureAndSend with false as the final flag. ScreenshotCaptureTask makes the
 * same call with no hierarchy and true.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class HierarchyCaptureTask extends Callback {
    final Activity activity;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    final HierarchyReporter reporter;

    HierarchyCaptureTask(HierarchyReporter reporter, Activity activity, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.reporter = reporter;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        HierarchyReporter.captureAndSend(this.reporter, this.activity, this.shotBitmap, this.viewHierarchy, false);
    }
}
