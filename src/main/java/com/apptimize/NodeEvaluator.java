/*
 * Registers itself on the view's tree observer when constructed and stays registered until remove
 * is called. Each time the window gains focus, it posts a NodeEvaluateTask to the view's queue.
 * Losing focus does nothing.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Works a node's state out again when its window gets the focus back (e.g. after a dialog).
 */
class NodeEvaluator implements ViewTreeObserver.OnWindowFocusChangeListener {
    private final View view;
    private final ViewItem node;

    NodeEvaluator(View view, ViewItem node) {
        this.view = view;
        this.node = node;
        view.getViewTreeObserver().addOnWindowFocusChangeListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            view.post(new NodeEvaluateTask(this, node));
        }
    }

    void remove() {
        view.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
    }
}
