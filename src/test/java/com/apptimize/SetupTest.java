/*
 * Tests that run Apptimize.setup end to end. A single manager is returned, and a repeated setup
 * returns that same manager. An activity start schedules the experiments' upload SYNC_DELAY_MS
 * ahead, and a stop, after the 600 ms window, runs the upload at once. Setup refuses override
 * properties whose key is not whitelisted.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The SDK's setup builds and starts every component, and the app's lifecycle reaches it. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Test
    public void setupStartsTheSdkAndTheLifecycleReachesTheExperiments() {
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeManager sdk = Apptimize.setup(app, "app-key", new ApptimizeOptions(), new Properties());
        assertSame(sdk, Apptimize.getManager());
        // A second setup, even with null options and properties, returns the manager already
        // built.
        assertSame(sdk, Apptimize.setup(app, "app-key", null, null));
        assertEquals("app-key", sdk.getApiKey());
        assertNotNull(sdk.getInstallId());
        // With no experiment data, the variable returns its default value "fallback".
        assertEquals("fallback", sdk.getVariableValue(new ApptimizeVar<String>("title", "string", "fallback", null)));

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The app started: the experiments' lifecycle listener scheduled the upload 5 s ahead.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // The 100 ms allowance covers the time that passes between scheduling and this check.
        assertTrue(next.toMillis() >= android.os.SystemClock.uptimeMillis() + SyncScheduler.SYNC_DELAY_MS - 100);

        activity.pause().stop();
        // 600 ms is the lifecycle's stop window, after which the stop reaches the experiments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The app stopped: the upload ran at once and the scheduled one is gone.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void overrideKeyOutsideTheWhitelistRefusesTheSetup() {
        Properties props = new Properties();
        props.setProperty("endpoint", "tcp://127.0.0.1:1");
        try {
            // setup validates the override properties before it builds anything, and the test
            // expects exactly InvalidConfigException.
            Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", null, props);
            fail();
        } catch (InvalidConfigException expected) {
        }
    }
}
