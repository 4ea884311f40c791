/*
 * Groups the property registry, the live view and the map of original property values that a state
 * is resolved against.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * What a state is resolved against: the property registry, the live view and its stored originals.
 */
class StateContext {
    final BindingRegistry registry;
    final View view;
    final Map<ViewProperty<?, ?, ?>, Object> originals;

    StateContext(BindingRegistry registry, View view, Map<ViewProperty<?, ?, ?>, Object> originals) {
        this.registry = registry;
        this.view = view;
        this.originals = originals;
    }
}
