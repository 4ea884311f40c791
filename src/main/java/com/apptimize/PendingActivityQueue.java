/*
 * Holds ActivityTasks in arrival order and hands them out only to the activity currently set;
 * every method synchronizes on the instance.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

class PendingActivityQueue {
    final ActivityDispatcher owner;
    private final Queue<ActivityTask> pending;
    private Activity activity;

    private PendingActivityQueue(ActivityDispatcher activityDispatcher) {
        super();
        this.owner = activityDispatcher;
        this.pending = new LinkedList<>();
        return;
    }

    public synchronized void setActivity(Activity newActivity) {
        this.activity = newActivity;
        return;
    }

    /**
     * Clears only when the candidate is the current activity, so an older activity cannot clear a
     * newer one.
     */
    public synchronized void clearActivity(Activity candidate) {
        if (candidate == this.activity) {
            this.activity = null;
        }
        return;
    }

    public synchronized void enqueue(ActivityTask task) {
        this.pending.add(task);
        return;
    }

    /**
     * Returns null for any other activity or an empty queue, so tasks wait until the matching
     * activity asks.
     */
    public synchronized ActivityTask dequeue(Activity candidate) {
        if (candidate != this.activity || this.pending.isEmpty()) {
            return null;
        }
        return pending.remove();
    }

    public synchronized Activity getActivity() {
        return this.activity;
    }

    /**
     * The LockedRunTask argument is unused; this only delegates to the private constructor.
     */
    PendingActivityQueue(ActivityDispatcher activityDispatcher, LockedRunTask lockedRunTask) {
        this(activityDispatcher);
    }
}
