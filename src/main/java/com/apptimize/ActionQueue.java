/*
 * Wraps each enqueued task in a ThreadRunnable, which is also given this queue, and hands it to
 * the executor given at construction; the executor decides the order of tasks and their threads.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Runs tasks in order on a background executor, each guarded and labelled by ThreadRunnable.
 */
class ActionQueue {
    static final String logTag = ActionQueue.class.getSimpleName();

    private final Executor executor;

    ActionQueue(Executor executor) {
        this.executor = executor;
    }

    public void enqueue(Callback task) {
        executor.execute(new ThreadRunnable(this, task));
    }
}
