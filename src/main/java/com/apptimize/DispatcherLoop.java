/*
 * Records the thread id and the running flag in the EventDispatcher before counting down the
 * latch. A thread that awaits the latch therefore sees both values already set.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * Body of the dispatcher thread: marks the thread active, signals that it started, then drains the task queue.
 */
class DispatcherLoop implements Runnable {
    final EventDispatcher dispatcher;
    final CountDownLatch started;

    DispatcherLoop(EventDispatcher dispatcher, CountDownLatch started) {
        this.dispatcher = dispatcher;
        this.started = started;
    }

    @Override
    public void run() {
        dispatcher.activeId = Thread.currentThread().getId();
        dispatcher.running = true;
        started.countDown();
        // drainTasks runs on this thread, and the thread's work ends when it returns.
        dispatcher.drainTasks();
    }
}
