package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class EventDispatcher {
    public static DispatchMode mode;
    private static final String TAG;
    private Looper looper;
    private long threadId;
    private HandlerThread handlerThread;
    private static final Object lock;
    private Long lastThreadId = null;
    private int depth = 0;
    Long activeId = null;
    boolean running = false;
    private final Queue<SyncTask> syncQueue = new ConcurrentLinkedQueue<>();
    private final Queue<Callback> pendingQueue = new ConcurrentLinkedQueue<>();
    private final Queue<QueuedTask> taskQueue = new ConcurrentLinkedQueue<>();
    private static EventDispatcher instance;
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

    public static void dispatch(Callback debugFlags) {
        if (mode != DispatchMode.MAIN_THREAD) {
            runLocked(debugFlags);
            if (Apptimize.n == 0) {
                return;
            }
        }
        runOnMainThread(debugFlags);
    }

    // Runs the task before returning, so that the caller can read its result.
    public static void postTask(Callback task) {
        dispatch(task);
    }

    public static long getActiveThreadId() {
        return getInstance().getActiveId();
    }

    public static void enqueue(Callback debugFlags) {
        getInstance().waitFor(debugFlags, 0);
    }

    public static void enqueueAndWait(Callback debugFlags, int maxDrains) {
        getInstance().waitFor(debugFlags, maxDrains);
    }

    public static void runLocked(Callback debugFlags) {
        getInstance().execute(debugFlags);
    }

    public static void runOnMainThread(Callback debugFlags) {
        getInstance().runOnLooper(debugFlags);
    }

    public static void defer(Callback debugFlags) {
        getInstance().addPending(debugFlags);
    }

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
        Looper looper = Looper.getMainLooper();
        this.looper = looper;
        if (this.looper == null) {
            this.handlerThread = new HandlerThread(STRINGS[0]);
            this.handlerThread.start();
            this.looper = this.handlerThread.getLooper();
        }

        threadId = this.looper.getThread().getId();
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
            Logger.warn(TAG, STRINGS[3] + e);
        }
    }

    final void drainTasks() {
        int flow = Apptimize.n;
        while (running) {
            try {
                QueuedTask task = null;
                synchronized (lock) {
                    if (!taskQueue.isEmpty() && (lastThreadId == null || lastThreadId.longValue() == activeId.longValue())) {
                        lastThreadId = activeId;
                        depth = 1;
                        task = taskQueue.poll();
                    } else if (taskQueue.isEmpty() && lastThreadId != null && lastThreadId.longValue() == activeId.longValue()) {
                        lastThreadId = null;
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
                    task.done = true;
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

    private void waitFor(Callback debugFlags, int n) {
        int flow = Apptimize.n;
        final QueuedTask task = new QueuedTask(this, debugFlags);
        synchronized (lock) {
            this.taskQueue.add(task);
            lock.notifyAll();
        }
        if (n > 0) {
            final long currentThreadId = Thread.currentThread().getId();
            if (threadId != currentThreadId) {
                return;
            }
            // On the looper thread, keep serving synchronous tasks until the queued task has run.
            while (n > 0 && !task.done) {
                synchronized (lock) {
                    if (!task.done) {
                        if (syncQueue.isEmpty()) {
                            try {
                                lock.wait();
                            } catch (InterruptedException ignore) {
                            }
                        }
                    }
                }
                n -= this.drainSyncQueue();
                if (flow == 0) continue;
                return;
            }
        }
    }

    private void execute(Callback debugFlags) {
        int flow = Apptimize.n;
        final long currentThreadId = Thread.currentThread().getId();
        boolean t = false;
        while (debugFlags != null) {
            try {
                synchronized (lock) {
                    if (currentThreadId == activeId || lastThreadId == null && this.taskQueue.isEmpty() || lastThreadId != null && lastThreadId == currentThreadId) {
                        lastThreadId = currentThreadId;
                        this.depth++;
                        t = true;
                    }
                }
                if (threadId == currentThreadId) {
                    this.drainSyncQueue();
                }
                if (t) {
                    try {
                        if (TraceLogger.instance != null) {
                            TraceLogger.instance.logCall(debugFlags);
                        }
                        debugFlags.run();
                        debugFlags = null;
                    } finally {
                        if (TraceLogger.instance != null) {
                            TraceLogger.instance.logExit();
                        }
                    }
                } else {
                    synchronized (lock) {
                        if (lastThreadId != null && lastThreadId != currentThreadId) {
                            if (threadId != currentThreadId || syncQueue.isEmpty()) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException ignore) {
                                }
                            }
                        }
                    }
                }
            } finally {
                if (t) {
                    boolean task = false;
                    try {
                        synchronized (lock) {
                            if (--this.depth == 0) task = true;
                        }
                        if (task) this.drainPendingQueue();
                    } finally {
                        if (task) {
                            synchronized (lock) {
                                lastThreadId = null;
                                lock.notifyAll();
                            }
                        }
                    }
                }
            }
            if (flow == 0) continue;
            break;
        }
    }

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

    private void runOnLooper(Callback debugFlags) {
        if (AppInfo.isMainThread()) {
            try {
                if (TraceLogger.instance != null) {
                    TraceLogger.instance.logMainThreadCall(debugFlags);
                }
                debugFlags.run();
            } finally {
                if (TraceLogger.instance != null) {
                    TraceLogger.instance.logExit();
                }
            }
            return;
        }
        // Hand the action to the looper thread and block until it has run.
        SyncTask syncTask = new SyncTask(debugFlags);
        synchronized (lock) {
            syncQueue.add(syncTask);
            lock.notifyAll();
        }
        new Handler(looper).post(mainThreadDrain);
        synchronized (syncTask) {
            try {
                if (!syncTask.done) {
                    syncTask.wait();
                }
            } catch (InterruptedException e) {
                Logger.warn(TAG, STRINGS[2], e);
            }
        }
    }

    private void addPending(Callback debugFlags) {
        synchronized (lock) {
            pendingQueue.add(debugFlags);
            lock.notifyAll();
        }
    }
}
