/*
 * Robolectric tests that drive one ApptimizeManager, built by EventsAttributesTest.setup for the
 * shared application, through its identity calls and check what each call keeps or clears. The
 * first test follows the user id, the API key, the install id and the device id through the
 * manager, its stored key and the dashboard channel's queue. The second counts the EventManager's
 * queued events and calls drain after every user id change, so the count is settled before it is
 * read.
 */
package com.apptimize;

import static com.apptimize.EventsAttributesTest.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** User id, device id, install id and app key. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so each test gets its own manager and the
     * two tests share no state through this field.
     */
    final ApptimizeManager sdk = EventsAttributesTest.setup(app);

    @Test
    public void identityCallsReachTheExperimentManager() throws Exception {
        assertNotNull(sdk.getUserId());
        assertEquals("key-1", sdk.getApiKey());
        String install = sdk.getInstallId();
        assertNotNull(install);
        // A second call returns the same value, which shows the install id is kept rather than
        // made again on each call.
        assertEquals(install, sdk.getInstallId());

        sdk.setEventProperty(AttributeType.USER_DATA, "plan", "pro");
        sdk.setEventProperty(AttributeType.INSTALL, "src", "store");
        sdk.setUserId("u-1");
        assertEquals("u-1", sdk.getUserId());
        // Changing the user id empties the USER_DATA attributes but leaves the INSTALL ones, as
        // the next line checks.
        assertTrue(sdk.getEventProperties(AttributeType.USER_DATA).isEmpty());
        assertEquals("store", sdk.getEventProperties(AttributeType.INSTALL).get("src"));

        // a device id is stored and handed to the channel; the user id and the user's attributes stay
        sdk.setEventProperty(AttributeType.USER_DATA, "plan", "pro");
        sdk.setDeviceId("dev-1");
        assertEquals("u-1", sdk.getUserId());
        assertEquals("pro", sdk.getEventProperties(AttributeType.USER_DATA).get("plan"));
        assertEquals("dev-1", AppInfo.getStoredSdkKey(app));
        // queued reads the dashboard channel's outgoing queue, so this shows that the device id
        // was handed to the channel as a message.
        assertTrue(DashboardChannelTest.queued(sdk.getSessionState()).contains("{\"\":\"dev-1\"}"));
    }

    @Test
    public void onlyAChangedUserIdClearsAttributesAndLogsCloseThenOpen() throws Exception {
        EventManager events = sdk.getDataStore().eventManager;
        sdk.setUserId("u-1");
        drain(events);
        // The baseline is taken after the first user id has been set and drained, so only events
        // from the later calls are counted.
        int before = events.loadEventCount();
        sdk.setEventProperty(AttributeType.USER_DATA, "plan", "pro");

        sdk.setUserId("u-1");
        drain(events);
        assertEquals("pro", sdk.getEventProperties(AttributeType.USER_DATA).get("plan"));
        // Setting the same id again is a no-op: the attribute survives and no event is logged.
        assertEquals(before, events.loadEventCount());

        sdk.setUserId("u-2");
        drain(events);
        assertTrue(sdk.getEventProperties(AttributeType.USER_DATA).isEmpty());
        List<JSONObject> queued = events.getQueuedEvents();
        // Going from u-1 to u-2 adds exactly two events, at index before for the close and at
        // before + 1 for the open.
        assertEquals(before + 2, queued.size());
        // blank keys: the close event keeps the next id, the open event's previous id replaces the label
        assertEquals("u-2", queued.get(before).getString(""));
        assertEquals("u-1", queued.get(before + 1).optString("", null));
    }
}
