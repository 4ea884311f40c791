/*
 * Turns per-activity start and stop callbacks from ApplicationCallbacks into app-level started,
 * resumed and stopped events for registered LifecycleListeners. The inner ActivityLifecycleTracker
 * keeps a weak set of started activities. Going from none started to one calls dispatchResume, and
 * the last stop moves the state to STOPPING and schedules the timer. dispatchStop acts only while
 * the state is still STOPPING, so a start in between cancels the pending stop by moving back to
 * RUNNING. lifecycleState changes under this object's lock, while listeners are called outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Simplifies activity events from {@link ApplicationCallbacks} and provides the last known activity to
 * the listeners.
 */
public class ActivityTracker implements LifecycleListenerRegistry, ActivityObserver {
    private static final String tag = ActivityTracker.class.getSimpleName();

    /**
     * CopyOnWriteArrayList lets the dispatch loops iterate while addListener appends from another
     * thread.
     */
    private List<ListenerWrapper> listeners = new CopyOnWriteArrayList<>();
    /**
     * Backed by a WeakHashMap, so an activity that is otherwise unreachable can drop out instead
     * of being held by this set.
     */
    Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Set<Activity> visibleActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final DeviceSwitch deviceSwitch;
    private final Environment environment;
    /**
     * Records the last event dispatched to listeners, which notifyListener replays to a listener
     * added later.
     */
    private ActivityState activityState = ActivityState.NONE;
    /**
     * Goes INITIAL to RUNNING on the first dispatch, RUNNING to STOPPING when the last activity
     * stops, then STOPPING to STOPPED in dispatchStop or back to RUNNING on a new start; read and
     * written under this lock.
     */
    private LifecycleState lifecycleState;
    /**
     * Starts empty, so notifyListener replays nothing until the first dispatchResume stores an
     * activity.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private Subscription timer;
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode("")
    };

    public ActivityTracker(ApplicationCallbacks appCallbacks, Environment environment, DeviceSwitch deviceSwitch) {
        int flag = LifecycleFlags.flag;
        this.deviceSwitch = deviceSwitch;
        this.environment = environment;
        timer = environment.getScheduler().createTimer(new StopTimerTask(this));
        LifecycleFlusher.register(timer);
        lifecycleState = LifecycleState.INITIAL;
        // With null callbacks no activity events arrive, the state stays INITIAL and listeners are
        // never notified.
        if (appCallbacks != null) {
            appCallbacks.registerListener(new ActivityLifecycleTracker());
        }

        if (flag != 0) {
            DebugFlags.enabled = !DebugFlags.enabled;
        }
    }

    @Override
    public void addListener(LifecycleListener listener) {
        // The replay runs before the wrapper joins the list that dispatch loops iterate.
        ListenerWrapper wrapper = new ListenerWrapper(deviceSwitch, listener);
        notifyListener(wrapper);
        listeners.add(wrapper);
    }

    // Brings a newly added listener up to date with the current state.
    private void notifyListener(LifecycleListener listener) {
        int flag = LifecycleFlags.flag;
        Activity activity = currentActivity.get();
        if (activity == null) {
            return;
        }

        // When LifecycleFlags.flag is zero, only the call matching activityState is made; NONE
        // makes none.
        switch (activityState) {
            case STARTED:
                listener.onAppStarted(activity);
                if (flag == 0) {
                    return;
                }
            case STOPPED:
                listener.onAppStopped();
                if (flag == 0) {
                    return;
                }
            case RESUMED:
                listener.onAppResumed(activity);
            default:
                //nothing to do
                break;
        }
    }

    final void dispatchStop() {
        int flag = LifecycleFlags.flag;
        boolean shouldStop = false;
        // The check and the change to STOPPED happen together under the lock, so a resume that
        // already set RUNNING makes this a no-op.
        synchronized (this) {
            if (lifecycleState == LifecycleState.STOPPING) {
                shouldStop = true;
                lifecycleState = LifecycleState.STOPPED;

                if (flag != 0) {
                    shouldStop = false;
                }
            }
        }

        if (shouldStop) {
            activityState = ActivityState.STOPPED;

            for (LifecycleListener listener : listeners) {
                listener.onAppStopped();
                if (flag != 0) {
                    return;
                }
            }
        }
    }

    private synchronized void scheduleStop(boolean immediate) {
        // A second last-stop while a stop is pending or done only logs, leaving the existing timer
        // as it is.
        if (lifecycleState == LifecycleState.STOPPING || lifecycleState == LifecycleState.STOPPED) {
            Logger.warn(tag, strings[1]);
            return;
        }

        lifecycleState = LifecycleState.STOPPING;

        // In this file scheduleStop is only called with false, so the usual path schedules the
        // timer with a delay of 600.
        if (immediate) {
            timer.trigger();
            if (LifecycleFlags.flag == 0) {
                return;
            }
        }

        timer.schedule(600L);
    }

    /**
     * Walks the current thread's stack and reports true when a frame's class and method names
     * equal strings[2] and strings[3].
     */
    final boolean isCallerOnStack()
    {
        int flag = LifecycleFlags.flag;
        for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace())
        {

            if (stackTraceElement.getClassName().equals(strings[2])
                    && stackTraceElement.getMethodName().equals(strings[3])) {
                return true;
            }

            if (flag != 0) {
                return false;
            }
        }

        return false;
    }

    private void dispatchResume(Activity activity) {
        int flag = LifecycleFlags.flag;
        boolean firstActivity = false;
        boolean shouldDispatch = false;
        synchronized (this) {
            // RUNNING only logs. STOPPING returns to RUNNING without dispatching, which cancels
            // the pending stop. INITIAL dispatches as the first start, and STOPPED dispatches as a
            // resume.
            switch (lifecycleState) {
                case RUNNING:
                    Logger.debug(tag, strings[0]);
                    if (flag == 0) {
                        break;
                    }
                case STOPPING:
                    lifecycleState = LifecycleState.RUNNING;
                    if (flag == 0) {
                        break;
                    }
                case INITIAL:
                    lifecycleState = LifecycleState.RUNNING;
                    firstActivity = true;
                    shouldDispatch = true;
                    if (flag == 0) {
                        break;
                    }
                case STOPPED:
                    lifecycleState = LifecycleState.RUNNING;
                    shouldDispatch = true;
                    break;
                default:
                    break;
            }
        }
        if (shouldDispatch) {
            // With the flag at zero, the first start calls only onAppStarted on each listener,
            // because of the continue, and a restart after STOPPED calls only onAppResumed.
            activityState = firstActivity ? ActivityState.STARTED : ActivityState.RESUMED;

            // Only a dispatch updates the activity, so a return from STOPPING keeps the earlier
            // one for replay.
            currentActivity = new WeakReference<>(activity);

            for (LifecycleListener listener : listeners) {
                if (firstActivity) {
                    listener.onAppStarted(activity);
                    if (flag == 0) {
                        continue;
                    }
                }
                listener.onAppResumed(activity);
                if (flag != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Records activities between onActivityResumed and onActivityPaused.
     */
    final synchronized void trackVisible(Activity activity) {
        visibleActivities.add(activity);
    }

    private synchronized void trackHidden(Activity activity) {
        visibleActivities.remove(activity);
    }

    private void trackStarted(Activity activity) {
        boolean firstStarted = false;
        synchronized (this) {
            // The emptiness check and the add share one lock, so only the zero-to-one step
            // dispatches: A starts and dispatches, then B starts while A is present and dispatches
            // nothing.
            firstStarted = startedActivities.isEmpty();
            startedActivities.add(activity);
        }

        if (firstStarted) {
            dispatchResume(activity);
        }
    }

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private class ActivityLifecycleTracker implements ApplicationCallbacks.ActivityListener {

        @Override
        public void onActivityResumed(Activity activity) {
            trackVisible(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            trackHidden(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            trackStarted(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            boolean lastStarted;
            // This mirrors trackStarted. If A and B are started and A stops, B remains and nothing
            // happens; when B then stops, the set is empty and scheduleStop(false) runs.
            synchronized (ActivityTracker.this) {
                startedActivities.remove(activity);
                lastStarted = startedActivities.isEmpty();
            }

            if (lastStarted) {
                scheduleStop(false);
            }
        }
    }
}
