/*
 * Counts the views in the subtree when constructed, then recounts after every global layout. Only
 * a changed count posts a NodeReloadTask, and that count becomes the new baseline, so one change
 * triggers one reload. The listener stays on the view's tree observer until remove is called.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Collects a node's children again after a layout in which the number of views under it changed.
 */
class NodeReloader implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View view;
    private final ViewItem node;
    private int viewCount;

    NodeReloader(View view, ViewItem node) {
        this.view = view;
        this.node = node;
        this.viewCount = countViews(view);
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private static int countViews(View view) {
        // Counts the view itself plus all its descendants recursively; for example, a ViewGroup
        // holding two plain views gives 3.
        int count = 1;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                count += countViews(group.getChildAt(i));
            }
        }
        return count;
    }

    @Override
    public void onGlobalLayout() {
        int count = countViews(view);
        if (count != viewCount) {
            viewCount = count;
            view.post(new NodeReloadTask(this, node));
        }
    }

    void remove() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
