/*
 * Static helpers that run a task either on the current thread or on pooled daemon threads, and
 * catch every Throwable so that no failure reaches the caller. run is the core: execute and
 * executeOnThread both go through it, and executeOnThread first renames the current thread for the
 * task's duration.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's tasks so that a failure is logged under the caller's tag and goes no further.
 */
public class ActionRunner {
    public static void run(String tag, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.error(tag, task.getClass().getSimpleName(), t);
        }
    }

    /**
     * Runs synchronously on the calling thread.
     */
    public static void execute(String tag, Runnable task) {
        run(tag, task);
    }

    public static void execute(String tag, Runnable task, String threadName) {
        executeOnThread(tag, task, threadName);
    }

    public static void executeOnThread(String tag, Runnable task, String threadName) {
        // The old name is saved first and restored in finally, so the thread always gets its name
        // back after the task.
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        thread.setName(threadName);
        try {
            run(tag, task);
        } finally {
            thread.setName(name);
        }
    }

    public static ThreadPoolExecutor createThreadPool(String tag, Integer size, RejectedExecutionHandler policy) {
        // A null size means four threads.
        int threads = size == null ? 4 : size;
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past that count; further tasks wait in the queue.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, tag);
                    // Daemon threads do not keep the JVM alive, and every thread of the pool has
                    // the same name, the tag.
                    t.setDaemon(true);
                    return t;
                }, policy);
        // Once the core threads may time out, each ends after 30 idle seconds, so an idle pool
        // holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
