/*
 * Robolectric tests for the app-level lifecycle. ActivityTracker turns activity callbacks into
 * started, resumed and stopped, and sends a stop only after 600 ms without a shown activity. Main
 * looper time is advanced with idleFor, so the window is checked to the millisecond. The first
 * test goes through setup and watches the experiments' scheduled upload. The second builds the
 * tracker directly with Recorder listeners. The third checks GuardedLifecycleListener against the
 * DeviceSwitch.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** App started, resumed and stopped 600 ms after the last activity stops. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /** Records the app lifecycle calls it gets. */
    static class Recorder implements LifecycleListener {
        final List<String> calls = new ArrayList<>();

        public void onAppStarted(Activity activity) { calls.add("started"); }

        public void onAppResumed(Activity activity) { calls.add("resumed"); }

        public void onAppStopped() { calls.add("stopped"); }
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void setupTrackerSendsNothingForARotationAndStopsAfterTheWindow() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", null, null);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // recreate destroys the activity and builds it again, as a rotation does, so the old
        // activity's stop is followed by a new start within the window.
        activity.recreate();
        idleFor(600);
        // No stop reached the experiments: their upload is still scheduled.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        activity.pause().stop();
        idleFor(599);
        // At 599 ms after the stop the upload is still pending, and the next millisecond closes
        // the 600 ms window.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        idleFor(1);
        // Stopped: the experiments uploaded at once and nothing is scheduled any more.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void stopWindowResumeAndCatchUp() {
        Application app = RuntimeEnvironment.getApplication();
        Environment env = new Environment(app, "session", true);
        DeviceSwitch store = new DeviceSwitch(app, env, false, false);
        ActivityTracker tracker = new ActivityTracker(new ApplicationCallbacks(app), env, store);
        Recorder early = new Recorder();
        tracker.addListener(early);

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        idleFor(599);
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        idleFor(600);
        // The second activity, shown 1 ms before the window closed, cancels the pending stop, so
        // even 600 ms later only started has been sent.
        assertEquals(List.of("started"), early.calls);

        second.pause().stop();
        idleFor(600);
        assertEquals(List.of("started", "stopped"), early.calls);
        ActivityController<Activity> third = Robolectric.buildActivity(Activity.class).setup();
        // Once the app has stopped, the next shown activity gives resumed, not started.
        assertEquals(List.of("started", "stopped", "resumed"), early.calls);

        // A late listener gets one call for the current state.
        Recorder late = new Recorder();
        tracker.addListener(late);
        // addListener calls a new listener once with the current state, which here is resumed.
        assertEquals(List.of("resumed"), late.calls);

        // While the device switch has the SDK off, the wrapper passes nothing on.
        store.setEnabled(false);
        third.pause().stop();
        idleFor(600);
        assertEquals(List.of("resumed"), late.calls);
        // With the switch off, the third stop reaches neither listener, and early keeps its three
        // calls.
        assertEquals(3, early.calls.size());
    }

    @Test
    public void guardedListenerDropsEventsWhileTheGuardIsEnabled() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSwitch store = new DeviceSwitch(app, new Environment(app, "session", true), false, false);
        List<String> calls = new ArrayList<>();
        ForegroundListener delegate = new ForegroundListener() {
            public void onForeground() { calls.add("foreground"); }

            public void onActivityForeground(Activity activity) { calls.add("activity"); }
        };
        GuardedLifecycleListener guarded = new GuardedLifecycleListener(store, delegate);
        guarded.onForeground();
        store.setEnabled(false);
        guarded.onForeground();
        guarded.onActivityForeground(null);
        // Three calls leave two entries, so one onForeground was dropped, while
        // onActivityForeground(null) still reached the delegate.
        assertEquals(List.of("foreground", "activity"), calls);
    }
}
