/*
 * Runs a FragmentNodeTask synchronously on the calling thread; a null position is passed on as -1.
 */
package com.apptimize;

/**
 * Gives each fragment node its place (fragment class and position) in the component tree.
 */
class FragmentBinder {
    final ComponentTree tree;

    FragmentBinder(ComponentTree tree) {
        this.tree = tree;
    }

    void bind(Object fragment, Integer position, ComponentNode node) {
        new FragmentNodeTask(this, fragment, position == null ? -1 : position, node).run();
    }
}
