/*
 * Listens for attach-state changes from construction until remove is called. Every attach to a
 * window posts a NodeUpdateTask for the node, and detaching does nothing.
 */
package com.apptimize;

import android.view.View;

/**
 * Rebuilds a node when its view is attached to a window again.
 */
class NodeUpdater implements View.OnAttachStateChangeListener {
    private final View view;
    private final ViewItem node;

    NodeUpdater(View view, ViewItem node) {
        this.view = view;
        this.node = node;
        view.addOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        view.post(new NodeUpdateTask(this, node));
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }

    void remove() {
        view.removeOnAttachStateChangeListener(this);
    }
}
