/*
 * Callback that, when the looper runs it, asks the dispatcher to run every action waiting in its
 * synchronous queue.
 */
package com.apptimize;

/**
 * Posted to the looper: runs the actions waiting in EventDispatcher's synchronous queue.
 */
class SyncQueueDrainTask extends Callback {
    final EventDispatcher dispatcher;

    SyncQueueDrainTask(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.drainSyncQueue();
    }
}
