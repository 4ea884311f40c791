/*
 * The sync task is posted to the view's message queue, so it runs later on the UI thread and not
 * inside the adapter's invalidation notification.
 */
package com.apptimize;

import android.database.DataSetObserver;
import android.view.View;

/**
 * Collects an adapter view's children again after its data was invalidated.
 */
class AdapterViewSyncer extends DataSetObserver {
    private final View view;
    private final AdapterViewNode node;

    AdapterViewSyncer(View view, AdapterViewNode node) {
        this.view = view;
        this.node = node;
    }

    @Override
    public void onInvalidated() {
        // The node goes with the task, so the task knows which adapter view to collect again.
        view.post(new AdapterViewSyncTask(this, node));
    }
}
