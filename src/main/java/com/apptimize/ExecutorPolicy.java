/*
 * Logs the refused task's class name as a warning under AsyncExecutors.tag instead of throwing, so
 * the task is dropped.
 */
package com.apptimize;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A task that the pool refuses (it is shut down) is logged and dropped.
 */
class ExecutorPolicy implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        Logger.warn(AsyncExecutors.tag, r.getClass().getSimpleName());
    }
}
