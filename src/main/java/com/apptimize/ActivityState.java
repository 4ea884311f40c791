/*
 * One value for each lifecycle event that is tracked, plus NONE.
 */
package com.apptimize;

/**
 * The last app-level event sent to the lifecycle listeners.
 */
enum ActivityState {
    NONE,
    STARTED,
    STOPPED,
    RESUMED
}
