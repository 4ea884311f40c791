/*
 * Holds process-wide shared executors, each created once when the class initializes: a
 * single-thread scheduler for delayed work, a single-thread executor for serial tasks, and a pool
 * built by ActionRunner.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class AsyncExecutors {
    public static final String tag = AsyncExecutors.class.getSimpleName();

    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final ThreadPoolExecutor threadPool = ActionRunner.createThreadPool(AsyncExecutors.tag, null, new ExecutorPolicy());
}
