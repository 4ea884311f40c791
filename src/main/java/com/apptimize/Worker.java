/*
 * Runs submitted tasks one at a time, in the order they were submitted, on a single daemon thread,
 * and lets callers check that they are on that thread. It also holds state that other threads read
 * without locking: two volatile flags, for mirroring changes to other processes and for holding
 * the active role, and the registry used for mirroring.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's serial worker thread, on which the stores change their state. It also tells whether
 * this process mirrors its changes to other processes of the app (available) and whether it holds
 * the active role among them (enabled).
 */
public class Worker {
    private volatile Thread thread;
    /**
     * The factory records the thread it creates so that isOnThread can compare identities, and the
     * daemon flag keeps the worker from holding the process open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        thread = new Thread(r, Worker.class.getSimpleName());
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean available;
    /**
     * enabled starts true, while available starts false.
     */
    private volatile boolean enabled = true;
    private volatile ExperimentRegistry registry;

    public Future<?> execute(Runnable task) {
        return executor.submit(task);
    }

    public boolean isOnThread() {
        // Before the first task runs, the thread field is null, so this returns false on every
        // thread.
        return Thread.currentThread() == thread;
    }

    public void assertOnThread() {
        if (!isOnThread()) {
            // The exception message names the calling thread.
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    public void ensureOnThread() {
        assertOnThread();
    }

    public boolean isAvailable() {
        return available;
    }

    void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The registry through which changes are mirrored to other processes (set with the environment's).
     */
    public ExperimentRegistry getRegistry() {
        return registry;
    }

    void setRegistry(ExperimentRegistry registry) {
        this.registry = registry;
    }
}
