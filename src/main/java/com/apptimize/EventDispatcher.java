/*
 * Serializes callbacks across threads through a logical ownership held by one thread id at a time,
 * with a depth count so the owner can re-enter. A caller can run a task at once under ownership
 * (runLocked), queue it in taskQueue for drainTasks (enqueue), defer it until ownership is next
 * released (defer), or hand it to the looper thread and block until it has run (runOnMainThread).
 * The queues, ownerThreadId and depth are changed only under the static lock, whose notifyAll
 * wakes threads waiting for ownership, queued tasks or sync work. Before it would block in execute
 * or waitFor, the looper thread serves syncQueue, so threads waiting on it can finish.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class EventDispatcher {
    /**
     * Chooses the dispatch path; setEnabled picks only ENABLED or DISABLED, so MAIN_THREAD comes
     * only from assigning this field.
     */
    public static DispatchMode mode;
    private static final String TAG;
    private Looper looper;
    /**
     * Compared with the current thread id to tell when the caller is the looper thread and must
     * keep serving syncQueue.
     */
    private long looperThreadId;
    private HandlerThread handlerThread;
    private static final Object lock;
    /**
     * Null when ownership is free; depth counts the owner's nested acquisitions, and ownership
     * ends when it falls back to 0.
     */
    private Long ownerThreadId = null;
    private int depth = 0;
    /**
     * drainTasks takes ownership under this id, and execute grants ownership at once to a thread
     * with this id.
     */
    Long activeId = null;
    boolean running = false;
    /**
     * Each SyncTask's caller blocks on that task until the looper thread marks it done.
     */
    private final Queue<SyncTask> syncQueue = new ConcurrentLinkedQueue<>();
    /**
     * Run through runOnLooper after ownership is next released or after each queued task.
     */
    private final Queue<Callback> pendingQueue = new ConcurrentLinkedQueue<>();
    /**
     * While this is non-empty, a thread without ownership cannot acquire in execute, so queued
     * tasks go first.
     */
    private final Queue<QueuedTask> taskQueue = new ConcurrentLinkedQueue<>();
    private static EventDispatcher instance;
    /**
     * Posted to the looper's Handler each time runOnLooper queues a SyncTask.
     */
    private Callback mainThreadDrain = new SyncQueueDrainTask(this);
    private static final String[] STRINGS;

    static {
        // Decodes the string table; each character is XOR-masked by its position.
        String[] decoded = new String[4];
        for (int slot = 0; slot < decoded.length; slot++) {
            char[] chars = "".toCharArray();
            int position = 0;
            if (chars.length > 0) do {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 83;
                        break;
                    case 3:
                        mask = 1;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            } while (position < chars.length);
            decoded[slot] = new String(chars).intern();
        }
        STRINGS = decoded;
        mode = DispatchMode.ENABLED;
        TAG = EventDispatcher.class.getSimpleName();
        lock = new Object();
        instance = null;
    }

    public static void setEnabled(boolean enabled) {
        mode = enabled ? DispatchMode.ENABLED : DispatchMode.DISABLED;
    }

    /**
     * Any mode other than MAIN_THREAD first runs the task under ownership, then returns when
     * Apptimize.n is zero; otherwise the task also goes through runOnMainThread, the only path in
     * MAIN_THREAD mode.
     */
    public static void dispatch(Callback task) {
        if (mode != DispatchMode.MAIN_THREAD) {
            runLocked(task);
            if (Apptimize.n == 0) {
                return;
            }
        }
        runOnMainThread(task);
    }

    // Runs the task before returning, so that the caller can read its result.
    public static void postTask(Callback task) {
        dispatch(task);
    }

    public static long getActiveThreadId() {
        return getInstance().getActiveId();
    }

    /**
     * No drain budget, so the caller returns without waiting for the task to run.
     */
    public static void enqueue(Callback task) {
        getInstance().waitFor(task, 0);
    }

    /**
     * On the looper thread, the caller then serves sync tasks until the task is done or maxDrains
     * of them have run.
     */
    public static void enqueueAndWait(Callback task, int maxDrains) {
        getInstance().waitFor(task, maxDrains);
    }

    public static void runLocked(Callback task) {
        getInstance().execute(task);
    }

    public static void runOnMainThread(Callback task) {
        getInstance().runOnLooper(task);
    }

    public static void defer(Callback task) {
        getInstance().addPending(task);
    }

    /**
     * Creates the singleton under lock and blocks in startThread until the latch handed to
     * DispatcherLoop reaches zero; later calls return the same instance.
     */
    private static EventDispatcher getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new EventDispatcher();
                instance.startThread();
            }
        }
        return instance;
    }

    private EventDispatcher() {
        // A private HandlerThread is started only when there is no main looper.
        this.looper = Looper.getMainLooper();
        if (this.looper == null) {
            this.handlerThread = new HandlerThread(STRINGS[0]);
            this.handlerThread.start();
            this.looper = this.handlerThread.getLooper();
        }

        looperThreadId = this.looper.getThread().getId();
    }

    private long getActiveId() {
        return activeId;
    }

    private void startThread() {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Thread localThread = new Thread(new DispatcherLoop(this, countDownLatch));
        localThread.setName(TAG);
        localThread.start();
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and is only logged, so getInstance returns anyway.
            Logger.warn(TAG, STRINGS[3] + e);
        }
    }

    /**
     * Takes ownership under activeId with depth 1, keeps it across consecutive queued tasks and,
     * once taskQueue is empty, releases it and wakes waiting threads.
     */
    final void drainTasks() {
        int flow = Apptimize.n;
        while (running) {
            try {
                QueuedTask task = null;
                synchronized (lock) {
                    // A task is taken only when ownership is free or already held under activeId;
                    // otherwise the loop waits for a notifyAll.
                    if (!taskQueue.isEmpty() && (ownerThreadId == null || ownerThreadId.longValue() == activeId.longValue())) {
                        ownerThreadId = activeId;
                        depth = 1;
                        task = taskQueue.poll();
                    } else if (taskQueue.isEmpty() && ownerThreadId != null && ownerThreadId.longValue() == activeId.longValue()) {
                        ownerThreadId = null;
                        depth = 0;
                        lock.notifyAll();
                        if (flow != 0) {
                            lock.wait();
                        }
                    } else {
                        lock.wait();
                    }
                }
                if (task != null) {
                    ActionRunner.run(TAG, task.action);
                    // Set outside the lock; waitFor rechecks done under the lock before waiting.
                    task.done = true;
                    // Pending callbacks run after each task while ownership is still held.
                    drainPendingQueue();
                }
                continue;
            } catch (Exception e) {
                Logger.error(TAG, STRINGS[1], e);
                if (flow == 0) continue;
            }
            break;
        }
    }

    /**
     * With a positive budget on the looper thread, each pass waits unless sync work is queued,
     * runs every queued sync task and subtracts their count. Example: maxDrains 3 with passes
     * draining 2, then 1, leaves 1, then 0, which ends the loop even if the task is not done.
     * Passes repeat only while Apptimize.n is zero.
     */
    private void waitFor(Callback task, int maxDrains) {
        int flow = Apptimize.n;
        final QueuedTask queuedTask = new QueuedTask(this, task);
        synchronized (lock) {
            this.taskQueue.add(queuedTask);
            lock.notifyAll();
        }
        if (maxDrains > 0) {
            final long currentThreadId = Thread.currentThread().getId();
            if (looperThreadId != currentThreadId) {
                return;
            }
            // On the looper thread, keep serving synchronous tasks until the queued task has run.
            while (maxDrains > 0 && !queuedTask.done) {
                synchronized (lock) {
                    if (!queuedTask.done) {
                        if (syncQueue.isEmpty()) {
                            try {
                                lock.wait();
                            } catch (InterruptedException ignore) {
                            }
                        }
                    }
                }
                // A pass that drains nothing leaves the budget unchanged.
                maxDrains -= this.drainSyncQueue();
                if (flow == 0) continue;
                return;
            }
        }
    }

    /**
     * Runs the task on the calling thread once it may own the dispatcher: it is activeId's thread,
     * it already owns it, or it finds ownership free with no queued tasks. A re-entrant call by
     * the owner only raises depth.
     */
    private void execute(Callback task) {
        int flow = Apptimize.n;
        final long currentThreadId = Thread.currentThread().getId();
        boolean acquired = false;
        while (task != null) {
            try {
                synchronized (lock) {
                    if (currentThreadId == activeId || ownerThreadId == null && this.taskQueue.isEmpty() || ownerThreadId != null && ownerThreadId == currentThreadId) {
                        ownerThreadId = currentThreadId;
                        this.depth++;
                        acquired = true;
                    }
                }
                // A thread waiting in runOnLooper may hold the ownership this thread wants, so the
                // looper thread serves syncQueue on every pass.
                if (looperThreadId == currentThreadId) {
                    this.drainSyncQueue();
                }
                if (acquired) {
                    try {
                        if (TraceLogger.instance != null) {
                            TraceLogger.instance.logCall(task);
                        }
                        task.run();
                        task = null;
                    } finally {
                        if (TraceLogger.instance != null) {
                            TraceLogger.instance.logExit();
                        }
                    }
                } else {
                    synchronized (lock) {
                        if (ownerThreadId != null && ownerThreadId != currentThreadId) {
                            // The looper thread skips the wait while sync work is queued, so the
                            // next pass can drain it.
                            if (looperThreadId != currentThreadId || syncQueue.isEmpty()) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException ignore) {
                                }
                            }
                        }
                    }
                }
            } finally {
                // Only the outermost acquisition releases: pending callbacks run while this thread
                // still owns the dispatcher, then the finally clears ownership and wakes waiters
                // even if a callback throws. Example: nested calls raise depth to 2; the inner
                // exit leaves 1, the outer reaches 0.
                if (acquired) {
                    boolean released = false;
                    try {
                        synchronized (lock) {
                            if (--this.depth == 0) released = true;
                        }
                        if (released) this.drainPendingQueue();
                    } finally {
                        if (released) {
                            synchronized (lock) {
                                ownerThreadId = null;
                                lock.notifyAll();
                            }
                        }
                    }
                }
            }
            // An unrun task is retried only while Apptimize.n is zero.
            if (flow == 0) continue;
            break;
        }
    }

    /**
     * Polls under lock but runs each action outside it, so an action can itself take lock; returns
     * how many ran.
     */
    final int drainSyncQueue() {
        int count = 0;
        SyncTask syncTask;
        do {
            synchronized (lock) {
                syncTask = null;
                if (!syncQueue.isEmpty()) {
                    syncTask = syncQueue.poll();
                }
            }
            if (syncTask != null) {
                count++;
                try {
                    ActionRunner.run(TAG, syncTask.action);
                } finally {
                    synchronized (syncTask) {
                        syncTask.done = true;
                        syncTask.notify();
                    }
                }
            }
        } while (syncTask != null);
        return count;
    }

    /**
     * Runs until the queue is empty, including callbacks added meanwhile, each outside the lock.
     */
    private void drainPendingQueue() {
        Callback next;
        do {
            synchronized (lock) {
                next = pendingQueue.poll();
            }
            if (next != null) {
                runOnLooper(next);
            }
        } while (next != null);
    }

    private void runOnLooper(Callback task) {
        if (AppInfo.isMainThread()) {
            try {
                if (TraceLogger.instance != null) {
                    TraceLogger.instance.logMainThreadCall(task);
                }
                task.run();
            } finally {
                if (TraceLogger.instance != null) {
                    TraceLogger.instance.logExit();
                }
            }
            return;
        }
        // Hand the action to the looper thread and block until it has run.
        SyncTask syncTask = new SyncTask(task);
        synchronized (lock) {
            syncQueue.add(syncTask);
            lock.notifyAll();
        }
        new Handler(looper).post(mainThreadDrain);
        synchronized (syncTask) {
            try {
                // drainSyncQueue sets done under this same monitor, so a task that ran before this
                // point is not waited for.
                if (!syncTask.done) {
                    syncTask.wait();
                }
            } catch (InterruptedException e) {
                // After an interrupt the caller returns without knowing whether the task has run.
                Logger.warn(TAG, STRINGS[2], e);
            }
        }
    }

    private void addPending(Callback task) {
        synchronized (lock) {
            pendingQueue.add(task);
            lock.notifyAll();
        }
    }
}
