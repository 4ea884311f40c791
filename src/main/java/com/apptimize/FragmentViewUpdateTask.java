/*
 * Updates the tree for a fragment whose view root is given. It first releases the fragment from
 * the tree's recycler. It then either builds a node and updates the view with it, or removes the
 * fragment and updates the view with a null node.
 */
package com.apptimize;

import android.view.View;

class FragmentViewUpdateTask extends Callback {
    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;

    final ComponentTree tree;

    FragmentViewUpdateTask(ComponentTree tree, Object fragment, View root, Integer pageAdapterPosition) {
        this.tree = tree;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        this.tree.recycler.release(this.fragment);
        Boolean visible = this.tree.visibleFragments.get(this.fragment);
        // A node is built while the tree is not ready, or when the fragment is marked visible; a
        // fragment with no entry in visibleFragments counts as not visible.
        if (!this.tree.ready || (visible != null && visible.booleanValue())) {
            ComponentNode viewNode = this.tree.createNode(this.fragment, this.root, this.pageAdapterPosition);
            ComponentTree.updateView(this.tree, viewNode, this.root);
            if (ComponentTree.guard == 0) {
                return;
            }
        }
        ComponentTree.removeFragment(this.tree, this.fragment, this.pageAdapterPosition);
        ComponentTree.updateView(this.tree, null, this.root);
    }
}
