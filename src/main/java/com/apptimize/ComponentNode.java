/*
 * Ties one root view, held weakly, to its Component and to the state it resolves from the tree's
 * PageApplier. The first attach creates the root's ViewItem and four helpers, later attaches only
 * update the item, and release undoes all of it. ComponentTree adds the node to its node list and
 * removes it again, always releasing it at that point.
 */
package com.apptimize;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * The root of one bound view hierarchy (an activity's content or a fragment's view): its place in the
 * tree, its state taken from the applied pages, and the bound item of its root view.
 */
class ComponentNode implements Binding {
    final ComponentTree tree;
    final Object owner;
    final Integer index;
    /**
     * Held weakly so the node does not keep a destroyed view alive; once the reference is cleared,
     * attach does nothing.
     */
    private final WeakReference<View> rootRef;
    private Component component;
    private ViewState state = ViewState.empty();
    private ViewItem item;
    private NodeEvaluator evaluator;
    private NodeRefresher refresher;
    private NodeReloader reloader;
    private NodeUpdater updater;

    ComponentNode(ComponentTree tree, Object owner, View root, Component component, Integer index) {
        this.tree = tree;
        this.owner = owner;
        this.rootRef = new WeakReference<>(root);
        this.component = component;
        this.index = index;
    }

    View getRoot() {
        return rootRef.get();
    }

    void attach(Component component, ComponentTree.PageApplier applier) {
        this.component = component;
        attach(applier);
    }

    // Takes this node's state from the applied pages and applies it to the views (UI thread).
    void attach(ComponentTree.PageApplier applier) {
        View root = rootRef.get();
        // A fragment node starts with a null component, so it is not attached until the
        // two-argument attach sets one.
        if (root == null || component == null) {
            return;
        }
        state = applier.getState().resolve(component, new StateContext(tree.factory.getBindingRegistry(), root,
                Collections.<ViewProperty<?, ?, ?>, Object>emptyMap()));
        if (item == null) {
            // A node without an index creates its item at position 0.
            item = tree.factory.createItem(root, this, index == null ? 0 : index);
            evaluator = new NodeEvaluator(root, item);
            refresher = new NodeRefresher(root, item);
            reloader = new NodeReloader(root, item);
            updater = new NodeUpdater(root, item);
        } else {
            item.update();
        }
    }

    void refresh() {
        if (item != null) {
            item.refreshChildren();
            item.update();
        }
    }

    // Restores every original value below this node and stops following its views.
    void release() {
        if (item == null) {
            return;
        }
        // This must run while the item and its helpers still exist, because both are cleared
        // below.
        item.collectUpdates(true, Collections.<Binding>emptySet());
        evaluator.remove();
        refresher.remove();
        reloader.remove();
        updater.remove();
        View root = rootRef.get();
        if (root != null) {
            tree.factory.forget(root);
        }
        // Clearing item makes a second release, or a refresh, do nothing until attach creates a
        // new item.
        item = null;
    }

    ViewItem getItem() {
        return item;
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<Component> getPath() {
        // Builds a new ComponentList on every call.
        return new ComponentList(tree, component);
    }
}
