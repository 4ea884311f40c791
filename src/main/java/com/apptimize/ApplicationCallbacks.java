/*
 * Registers itself with the Application when constructed and passes start, stop, resume and pause
 * on to every listener added through registerListener, in the order they were added. The created,
 * save-state and destroyed callbacks are received and dropped.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the Application's activity callbacks and forwards start, stop, resume and pause to its listeners.
 */
public class ApplicationCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Each dispatch loop iterates a copy-on-write snapshot, so no lock is needed, and a listener
     * registered during a callback is not called for that event.
     */
    private final List<ActivityListener> listeners = new CopyOnWriteArrayList<>();

    public ApplicationCallbacks(Application application) {
        // The listeners field is set by its initializer before this line runs, so a callback that
        // arrives at once finds an empty list.
        application.registerActivityLifecycleCallbacks(this);
    }

    public void registerListener(ActivityListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A listener that throws ends the loop, and the listeners after it miss that event.
        for (ActivityListener listener : listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityListener listener : listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public interface ActivityListener {
        void onActivityStarted(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);
    }
}
