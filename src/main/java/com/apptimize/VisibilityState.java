/*
 * A node is either shown or hidden after targeting; there is no third, undecided value.
 */
package com.apptimize;

/**
 * Whether a node of the config is shown to this user after its targeting rules.
 */
enum VisibilityState {
    SHOWN,
    HIDDEN
}
