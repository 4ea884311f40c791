/*
 * The contract for one node of the bound-view tree. A node is set up through initialize and
 * setParent, works out its state, collects its descendants and its bindings' updates, reacts to
 * calls of hooked setters, and runs its primary and secondary goal actions. The three defaults
 * send layout, child and reattach events to update, refreshChildren and initialize.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One view of the tree of bound views: applies its visual state, restores it, and describes itself.
 */
interface ViewItem extends Binding {
    void initialize();

    void setParent(Binding parent, Integer index);

    void freeze();

    void update();

    JSONObject toJson() throws JSONException;

    void refreshChildren();

    void collectDescendants(Set<Binding> descendants);

    void collectUpdates(boolean status, Set<Binding> parentBindings);

    void onBindingInvoked(ViewProperty binding, Method method);

    void performPrimaryActions();

    void performSecondaryActions();

    // Layout changed: work the state out again.
    default void evaluate() {
        update();
    }

    // Children may have changed: collect them again.
    default void refresh() {
        refreshChildren();
    }

    // Attached again: rebuild from scratch.
    default void rebuild() {
        initialize();
    }
}
