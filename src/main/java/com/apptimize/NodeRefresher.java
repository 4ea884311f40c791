/*
 * Registers as a layout-change listener when constructed. A layout that leaves all four edges
 * where they were is ignored, so a relayout without movement causes no work. Any moved edge posts
 * a NodeRefreshTask to the view. remove detaches the listener.
 */
package com.apptimize;

import android.view.View;

/**
 * Collects a node's children again when its view's bounds change.
 */
class NodeRefresher implements View.OnLayoutChangeListener {
    private final View view;
    private final ViewItem node;

    NodeRefresher(View view, ViewItem node) {
        this.view = view;
        this.node = node;
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            view.post(new NodeRefreshTask(this, node));
        }
    }

    void remove() {
        view.removeOnLayoutChangeListener(this);
    }
}
