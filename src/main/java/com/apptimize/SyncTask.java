/*
 * Pairs an action with a volatile done flag that the waiting thread can see once it is set.
 */
package com.apptimize;

/**
 * An action handed to the looper thread by a caller that waits until it is done.
 */
class SyncTask {
    final Callback action;
    volatile boolean done;

    SyncTask(Callback action) {
        this.action = action;
    }
}
