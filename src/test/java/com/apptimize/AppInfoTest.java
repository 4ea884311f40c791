/*
 * Robolectric tests of AppInfo's facts about the app and the device. Before each test, three
 * cached static fields of AppInfo are cleared by reflection, so every test starts as if in a new
 * process. The tests then check the install id and version checks after setup, the device and ABI
 * facts, process and activity lookups, the first-run check across two simulated processes, and the
 * debuggable flag.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App and device facts and the SDK's preferences. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    @Before
    public void newProcess() throws Exception {
        // AppInfo keeps its checks for the process's lifetime: each test starts as a new process.
        for (String name : new String[] {"firstRun", "versionChanged", "debuggable"}) {
            // These names must match AppInfo's private static fields; if one is renamed,
            // getDeclaredField throws and every test fails before it starts.
            Field field = AppInfo.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void setupStoresTheInstallIdAndTheFactsComeFromTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeManager sdk = Apptimize.setup(app, "app-key", null, null);
        Environment env = DeviceSwitchTest.env(sdk);
        // Install id and app version share the blank preference key: the version check overwrote the id.
        String version = AppInfo.getAppVersionName(app) + " " + app.getPackageManager()
                .getPackageInfo(app.getPackageName(), 0).versionCode;
        assertFalse(AppInfo.isFirstRun(app, env));
        assertTrue(AppInfo.isVersionChanged(app, env));
        assertEquals(version, AppInfo.getStoredInstallId(app, env));

        // The device name ends with a shortened app key: "app-key" gives "app-ke".
        assertEquals(Build.MODEL + " app-ke", AppInfo.getDeviceName(new ApptimizeOptions(), "app-key"));
        // Every device-info key is blank: the last value put, the app version name, is what stays.
        assertEquals(AppInfo.getAppVersionName(app), AppInfo.buildDeviceInfo(app, true).opt(""));
        assertEquals(Build.SUPPORTED_ABIS[0], AppInfo.getAbi());
        assertFalse(AppInfo.isCompatibleAbi()); // blank ABI names: "" prefixes every ABI
        assertTrue(AppInfo.isAlternateAbi());
        assertEquals("", AppInfo.getCurrentProcessName(app)); // blank service name: no process list
        assertFalse(AppInfo.isMainProcess(app));
        // Registering an activity whose process name differs from the package name makes
        // hasActivityInOtherProcess true.
        ActivityInfo remote = new ActivityInfo();
        remote.packageName = app.getPackageName();
        remote.name = "RemoteActivity";
        remote.processName = app.getPackageName() + ":remote";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(remote);
        assertTrue(AppInfo.hasActivityInOtherProcess(app));
        assertFalse(AppInfo.isDebuggable(app, env));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An Activity resolves to itself, while the Application context does not lead to any
        // activity.
        assertSame(activity, AppInfo.findCurrentActivity(activity));
        assertNull(AppInfo.findCurrentActivity(app)); // blank framework class name
        assertFalse(AppInfo.isExplicitlyEnabled(activity));
    }

    @Test
    public void firstRunThenNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AppInfo.isFirstRun(app, null));
        assertTrue(AppInfo.isVersionChanged(app, null));
        // Simulates a restart: the caches are cleared, but the preferences written by the first
        // calls remain, so the second process sees neither a first run nor a version change, even
        // with a null environment.
        newProcess();
        assertFalse(AppInfo.isFirstRun(app, null));
        assertFalse(AppInfo.isVersionChanged(app, null));
    }

    @Test
    public void debuggableAppPassesTheGate() {
        Application app = RuntimeEnvironment.getApplication();
        // Setting FLAG_DEBUGGABLE on the app's ApplicationInfo is enough for isDebuggable to
        // return true with a null environment.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AppInfo.isDebuggable(app, null));
    }
}
