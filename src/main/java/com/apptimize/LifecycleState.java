/*
 * Four app lifecycle phases, declared in order from INITIAL to STOPPED.
 */
package com.apptimize;

/**
 * Whether the app has activities started, is about to stop, or has stopped.
 */
enum LifecycleState {
    INITIAL,
    RUNNING,
    STOPPING,
    STOPPED
}
