/*
 * Routes callbacks and activity-bound tasks onto the UI thread of the activity that is currently
 * attached. attach stores the activity in the pending queue and posts an ActivityCheckTask with
 * runOnUiThread. drainActivity, reachable through checkActivity, dequeues and runs tasks for that
 * activity while uiThread and dispatching mark the running thread. runWithActivity runs a task at
 * once only on that marked thread during a dispatch; otherwise it queues the task and asks for
 * another drain. The synchronized runOnCurrentThread and drainActivity save these marker fields
 * and restore them on exit, so nested calls leave them as they found them.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityDispatcher {
    static final String TAG = ActivityDispatcher.class.getSimpleName();
    /**
     * The logging and assert paths below use these by index: 0 for a missing activity, 1–2 for not
     * started, 3–4 for a wrong activity, 5 for a stale drain, and 6–7 for a wrong thread.
     */
    private static final String[] messages = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    private Activity currentActivity;
    private boolean dispatching;
    private final ActionQueue actionQueue;
    private final PendingActivityQueue pendingQueue;
    /**
     * Set to the running thread for the duration of runOnCurrentThread or drainActivity, then
     * restored to its previous value.
     */
    Thread uiThread;

    public ActivityDispatcher() {
        this.pendingQueue = new PendingActivityQueue(this, null);
        this.actionQueue = new ActionQueue(AsyncExecutors.executor);
        this.uiThread = null;
        this.dispatching = false;
        this.currentActivity = null;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public void attach(Activity activity) {
        this.pendingQueue.setActivity(activity);
        dispatchToUi();
    }

    /**
     * Only clears the activity in the pending queue; unlike attach, it does not request a drain.
     */
    public void detach(Activity activity) {
        this.pendingQueue.clearActivity(activity);
    }

    /**
     * Off the main thread, the callback is posted to the view's queue wrapped in a LockedRunTask;
     * on the main thread it runs synchronously.
     */
    public void postToView(View view, Callback action) {
        if (!AppInfo.isMainThread()) {
            view.post(wrapAction(action));
        } else {
            runOnCurrentThread(action);
        }
    }

    private Callback wrapAction(Callback action) {
        return new LockedRunTask(this, action);
    }

    public synchronized void runOnCurrentThread(Callback action) {
        // Saving and restoring in finally means a nested call on the same thread, which the
        // reentrant monitor allows, puts the outer values back instead of clearing them in the
        // middle of an outer dispatch.
        Thread oldUiThread = this.uiThread;
        this.uiThread = Thread.currentThread();
        boolean oldDispatching = this.dispatching;
        this.dispatching = true;
        try {
            ActionRunner.run(TAG, action);
        } finally {
            this.uiThread = oldUiThread;
            this.dispatching = oldDispatching;
        }
    }

    public void runOnMainThread(Callback action) {
        // Goes through the ActionQueue backed by AsyncExecutors.executor, not through the pending
        // activity queue.
        queueAction(new SchedulerRunTask(this, action));
    }

    public void enqueue(Callback action) {
        // Wrapping the callback in an IdleAction sends it down the same activity-task path as
        // runWithActivity.
        runWithActivity(new IdleAction(this, action));
    }

    public void runWithActivity(ActivityTask task) {
        // Thread identity is compared, so another thread calling during a drain is queued rather
        // than run alongside it: a drain on thread A sets uiThread to A, and thread B sees A != B
        // and enqueues.
        if (!this.dispatching || this.uiThread != Thread.currentThread()) {
            this.pendingQueue.enqueue(task);
            dispatchToUi();
            return;
        }
        // The trace logger is checked again in finally, so logExit runs even when the task throws.
        try {
            if (TraceLogger.instance != null) {
                TraceLogger.instance.logEvent(task);
            }
            // During a drain this is the activity that drainActivity has just matched against the
            // queue.
            task.execute(this.pendingQueue.getActivity());
        } finally {
            if (TraceLogger.instance != null) {
                TraceLogger.instance.logExit();
            }
        }
    }

    private void dispatchToUi() {
        Activity activity = this.pendingQueue.getActivity();
        // With no attached activity the request is only logged; queued tasks wait until the next
        // attach calls dispatchToUi.
        if (activity == null) {
            Logger.debug(TAG, messages[0]);
        } else {
            activity.runOnUiThread(new ActivityCheckTask(this, activity));
        }
    }

    private synchronized void drainActivity(Activity currentActivity) {
        // If a different activity was attached between posting and running, this drain is dropped;
        // that newer attach posted its own check.
        if (this.pendingQueue.getActivity() != currentActivity) {
            Logger.verbose(TAG, messages[5]);
            return;
        }
        Thread oldUiThread = this.uiThread;
        this.uiThread = Thread.currentThread();
        boolean oldDispatching = this.dispatching;
        this.dispatching = true;
        Activity oldActivity = this.currentActivity;
        this.currentActivity = currentActivity;
        try {
            // The loop ends at the first null from dequeue, so tasks enqueued by other threads
            // before that point are run in this same drain.
            ActivityTask task = this.pendingQueue.dequeue(currentActivity);
            while (task != null) {
                // Each task runs through ActionRunner wrapped in its own TaskWithActivityRun.
                ActionRunner.run(TAG, new TaskWithActivityRun(this, task, currentActivity));
                task = this.pendingQueue.dequeue(currentActivity);
            }
        } finally {
            this.uiThread = oldUiThread;
            this.dispatching = oldDispatching;
            this.currentActivity = oldActivity;
        }
    }

    /**
     * Static entry point that lets other classes in the package reach the private, synchronized
     * drainActivity.
     */
    static void checkActivity(ActivityDispatcher dispatcher, Activity activity) {
        dispatcher.drainActivity(activity);
    }

    public void queueAction(Callback action) {
        this.actionQueue.enqueue(action);
    }

    public void assertOnUiThread() {
        // The thread check applies only when Flags.debugChecks is set; otherwise this method does
        // nothing.
        if (Flags.debugChecks && this.uiThread != Thread.currentThread()) {
            Logger.error(TAG, messages[7]);
            throw new IllegalStateException(messages[6]);
        }
    }

    public void assertActivity(Activity activity) {
        if (this.pendingQueue.getActivity() != activity) {
            Logger.error(TAG, messages[3]);
            throw new IllegalStateException(messages[4]);
        }
    }

    public void assertStarted() {
        assertOnUiThread();
        // The dispatching check runs whether or not debug checks are enabled.
        if (!this.dispatching) {
            Logger.error(TAG, messages[1]);
            throw new IllegalStateException(messages[2]);
        }
    }
}
