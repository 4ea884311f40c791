/*
 * Each binding pairs a ViewState with the chain of Components that leads to it from the root.
 */
package com.apptimize;

import java.util.List;

/**
 * A place in the component tree: its visual state and its path from the root.
 */
interface Binding {
    ViewState getState();

    // A fresh, mutable list: callers append their own element.
    List<Component> getPath();
}
