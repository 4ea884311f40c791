/*
 * Builds and sends one screenshot payload tagged with the next sequence number; the reporter's
 * sequence advances only after send returns.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ScreenshotUploadTask extends Callback {
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    final HierarchyReporter reporter;

    ScreenshotUploadTask(HierarchyReporter reporter, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.reporter = reporter;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            // The number is computed but not stored yet. With sequence 4 the payload uses 5, and
            // sequence becomes 5 only after a successful send.
            int nextGlobalSequenceNumber = this.reporter.sequence + 1;
            JSONObject payload = HierarchyReporter.buildPayload(this.reporter, this.shotBitmap, this.reporter.differ, nextGlobalSequenceNumber, this.viewHierarchy);
            if (payload == null) {
                return;
            }
            HierarchyReporter.send(this.reporter, payload);
            this.reporter.sequence = nextGlobalSequenceNumber;
        } catch (RetryException re) {
            // On RetryException the sequence stays unchanged, so a later attempt reuses the same
            // number; the backoff is paused with 200.
            this.reporter.backoff.pause(200L);
        }
    }
}
