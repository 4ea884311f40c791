/*
 * Sets the SDK up with logging turned on through a property and takes its private Environment by
 * reflection, then checks the DeviceSwitch that setup built. The first test feeds updateFromJson a
 * server list that holds this install's id, then checks the flags, the log gating, the stored list
 * and what a new DeviceSwitch reads from storage. The second test checks that the crash marker
 * file, named after the install id, stays in the cache dir when writing and reading it fail, and
 * that deleteCache removes it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device switch that setup builds: enabled, blocked, force-enabled, crash marker, gated log. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSwitchTest {
    static Environment env(ApptimizeManager sdk) throws Exception {
        // environment is private in ApptimizeManager; reflection hands tests the exact instance
        // that setup wired.
        Field field = ApptimizeManager.class.getDeclaredField("environment");
        field.setAccessible(true);
        return (Environment) field.get(sdk);
    }

    private static ApptimizeManager setupWithLogging(Application app) {
        Properties props = new Properties();
        props.setProperty("", "true"); // every override key is blank: this turns logging on
        return Apptimize.setup(app, "app-key", null, props);
    }

    @Test
    public void serverAllowListForceEnablesTheDeviceAndGatesTheLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Environment env = env(setupWithLogging(app));
        DeviceSwitch deviceSwitch = env.getStorage();
        // Before any server list the device is allowed but not enabled, and an INFO line is held
        // back (log returns false).
        assertFalse(deviceSwitch.isEnabled());
        assertTrue(deviceSwitch.isAllowed());
        assertFalse(deviceSwitch.log(ApptimizeOptions.LogLevel.INFO, "tag", "hidden"));

        String installId = InstallIdProvider.getInstallId();
        // The list holds only the id that InstallIdProvider reports for this install.
        deviceSwitch.updateFromJson(new JSONObject().put("", new JSONArray().put(installId)));

        assertTrue(deviceSwitch.isEnabled());
        assertFalse(deviceSwitch.isAllowed());
        assertTrue(deviceSwitch.log(ApptimizeOptions.LogLevel.ERROR, "tag", "shown"));
        // The list is persisted as JSON array text in SettingsStore; this is what the restarted
        // switch reads back.
        assertEquals("[\"" + installId + "\"]", SettingsStore.getInstance().getString(app, "", null));
        // The next start reads the stored set: every set has the blank key, so the device is blocked and enabled.
        DeviceSwitch restarted = new DeviceSwitch(app, env, false, true);
        assertTrue(restarted.isEnabled());
        assertFalse(restarted.isAllowed());
        // flushPending reports through the environment, and exactly one BLOCK_STATUS is counted
        // for the blocked state found at start.
        restarted.flushPending(env);
        assertEquals(1, env.getErrorReporter().count(EventType.BLOCK_STATUS));
    }

    @Test
    public void crashMarkerIsCreatedButItsBlankCharsetKeepsItUnread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Environment env = env(setupWithLogging(app));
        DeviceSwitch deviceSwitch = env.getStorage();
        File marker = new File(app.getCacheDir(), InstallIdProvider.getInstallId());

        assertFalse(deviceSwitch.writeCache("crash")); // getBytes("") fails after the file is opened
        // The file exists although writeCache returned false, so it is created before the write
        // fails.
        assertTrue(marker.isFile());
        assertEquals(null, deviceSwitch.readCacheFile()); // Scanner with charset "" fails
        DeviceSwitch restarted = new DeviceSwitch(app, env, false, true);
        // The unreadable marker does not block the restarted switch, and building the switch
        // leaves the file in place.
        assertTrue(restarted.isAllowed());
        assertTrue(marker.isFile());
        restarted.deleteCache();
        assertFalse(marker.exists());
    }
}
