/*
 * Callback that passes its activity and bitmap to HierarchyReporter.captureAndSend with a null
 * hierarchy and true as the final flag. HierarchyCaptureTask passes a hierarchy and false instead.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ScreenshotCaptureTask extends Callback {
    final Activity activity;
    final Bitmap shotBitmap;

    final HierarchyReporter reporter;

    ScreenshotCaptureTask(HierarchyReporter reporter, Activity activity, Bitmap shotBitmap) {
        this.reporter = reporter;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        HierarchyReporter.captureAndSend(this.reporter, this.activity, this.shotBitmap, null, true);
    }
}
