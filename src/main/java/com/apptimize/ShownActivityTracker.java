/*
 * Tracks the visible Activity through application callbacks: a shown event attaches the activity
 * to the dispatcher and queues a callback that binds the component tree to it, and a pause
 * detaches it. Shown events arrive through a separate ActivityShownListener that calls back into
 * handleActivityShown, while pauses arrive through this class's own listener methods. The
 * ActivityInvocationHandler also holds this tracker.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Follows the Activity on screen: attaches it to the dispatcher when shown, detaches it when paused,
 * and binds the component tree to it on the UI thread.
 */
public class ShownActivityTracker implements ApplicationCallbacks.ActivityListener {
    static final String TAG = ShownActivityTracker.class.getSimpleName();

    private final ActivityDispatcher dispatcher;
    private final ComponentTree tree;
    final ActivityInvocationHandler hookHandler;

    public ShownActivityTracker(ApplicationCallbacks callbacks, ActivityDispatcher dispatcher, ComponentTree tree) {
        this.dispatcher = dispatcher;
        this.tree = tree;
        this.hookHandler = new ActivityInvocationHandler(this);
        // With null callbacks no listener is registered, so neither shown nor paused events ever
        // reach this tracker.
        if (callbacks != null) {
            callbacks.registerListener(new ActivityShownListener(this));
            callbacks.registerListener(this);
        }
    }

    // An activity is on screen: make it current and bind the tree to it once the UI thread runs the queue.
    void handleActivityShown(Activity activity) {
        // attach runs before runWithActivity, so the queued callback can find this activity
        // current.
        dispatcher.attach(activity);
        dispatcher.runWithActivity(new ActivityCallback(this));
    }

    // Runs on the UI thread with the current activity.
    void handleActivity(Activity activity) {
        tree.bindActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only pause is acted on; start, stop and resume are ignored.
        dispatcher.detach(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }
}
