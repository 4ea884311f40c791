/*
 * The refresh task is posted to the view's message queue, so it runs later on the UI thread and
 * not inside the adapter's change notification.
 */
package com.apptimize;

import android.database.DataSetObserver;
import android.view.View;

/**
 * Collects an adapter view's children again after its data changed.
 */
class AdapterViewRefresher extends DataSetObserver {
    private final View view;
    private final AdapterViewNode node;

    AdapterViewRefresher(View view, AdapterViewNode node) {
        this.view = view;
        this.node = node;
    }

    @Override
    public void onChanged() {
        // The node goes with the task, so the task knows which adapter view to collect again.
        view.post(new AdapterViewRefreshTask(this, node));
    }
}
