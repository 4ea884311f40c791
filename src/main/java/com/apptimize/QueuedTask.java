/*
 * Pairs an action with its dispatcher. done is volatile, so a flag set on the dispatcher thread is
 * seen by other threads.
 */
package com.apptimize;

/**
 * An action waiting in EventDispatcher's task queue; done once the dispatcher thread has run it.
 */
class QueuedTask {
    final EventDispatcher dispatcher;
    final Callback action;
    volatile boolean done;

    QueuedTask(EventDispatcher dispatcher, Callback action) {
        this.dispatcher = dispatcher;
        this.action = action;
    }
}
