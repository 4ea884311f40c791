/*
 * Checks the event log of a freshly set-up SDK. A failed upload keeps the queued events, and
 * shutdown stops further logging. An event stamped well before the latest one gets a gap marker.
 * The log stops at 1000 entries until an upload is acknowledged. The field initialisers run setup
 * once per test instance, and drain is called before each check so the events thread has caught
 * up.
 */
package com.apptimize;

import static com.apptimize.EventsAttributesTest.drain;
import static com.apptimize.EventsAttributesTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event log (markers, limit, local database) and its upload. */
@RunWith(RobolectricTestRunner.class)
public class EventsLogTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ExperimentManager experiments = EventsAttributesTest.setup(app).getDataStore();
    final EventManager events = experiments.eventManager;

    /**
     * Returns the queued events that carry the given key, in queue order.
     */
    List<JSONObject> withKey(String key) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events.getQueuedEvents()) {
            if (event.has(key)) {
                found.add(event);
            }
        }
        return found;
    }

    @Test
    public void refusedUploadKeepsEventsAndShutdownStopsTheLog() throws Exception {
        experiments.trackEventWithProperties("tap", CustomEventKey.CUSTOM, map("x", 1));
        drain(events);
        List<JSONObject> queued = events.getQueuedEvents();
        assertTrue(queued.toString().contains("\"name\":\"tap\""));

        // A minimal config (empty JSON, weight 1, no excluded tags or dependencies), just enough
        // to build a StateEntry.
        BaseConfig config = new BaseConfig() {
            @Override public JSONObject toJson() { return new JSONObject(); }
            @Override public int getWeight() { return 1; }
            @Override public List<String> getExcludedTags() { return Collections.emptyList(); }
            @Override public List<Dependency> collectDependencies() { return Collections.emptyList(); }
        };
        StateEntry state = new StateEntry("1.0", "state", null, 0L, config, null, null);
        // no upload URL can be formed here: ConfigFetcher's failure path leaves no connection
        assertNull(experiments.syncScheduler.send(new ArrayList<GroupNode>(), state, new ResultSet(),
                map("p", 1), map("a", 2), 0L, queued, null));
        // sendPendingData drops nothing either: the queue text is unchanged afterwards.
        experiments.sendPendingData();
        drain(events);
        assertEquals(queued.toString(), events.getQueuedEvents().toString());

        experiments.shutdown();
        // After shutdown, both the manager's trackEvent and a direct recordEvent are ignored, so
        // the count stays at the earlier size.
        experiments.trackEvent("after");
        events.recordEvent("late", CustomEventKey.CUSTOM, map("y", 2));
        drain(events);
        assertEquals(queued.size(), events.loadEventCount());
    }

    @Test
    public void eventWellBeforeTheLastTimeGetsAGapMarker() throws Exception {
        events.recordEvent("now", CustomEventKey.CUSTOM, map("x", 1));
        // Two minutes before now, while the event just recorded is the latest.
        long late = System.currentTimeMillis() - 120000L;
        BaseBuilder<?, ?> old = NamedAttributesEvent.createBuilder().setEventName("old");
        old.setStartTime(late);
        // Handed straight to the sink, so the chosen start time is kept.
        events.sink.submit(old, SendMode.QUEUED);
        drain(events);

        List<JSONObject> gaps = withKey("gapTime");
        assertEquals(1, gaps.size());
        // The marker carries the old time both as gapTime and as to, with a from later than that
        // time.
        assertEquals(late, gaps.get(0).getLong("gapTime"));
        assertEquals(late, gaps.get(0).getLong("to"));
        assertTrue(gaps.get(0).getLong("from") > late);
    }

    @Test
    public void limitStopsTheLogUntilAnUploadIsAcknowledged() throws Exception {
        // 1100 events, 100 more than the log keeps.
        for (int i = 0; i < 1100; i++) {
            events.recordEvent("e" + i, CustomEventKey.CUSTOM, map("i", i));
        }
        drain(events);
        assertEquals(1000, events.loadEventCount());
        List<JSONObject> queued = events.getQueuedEvents();
        // The record at index 999 has count 999, so the stored count follows the position in the
        // log.
        assertEquals(999, queued.get(999).getInt("count"));

        // Never touches the network; only the object is handed to markSent.
        HttpURLConnection answer = new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        };
        events.markSent(queued, answer);
        drain(events);
        List<JSONObject> left = events.getQueuedEvents();
        // After markSent only one record remains, and it carries serverTime -1.
        assertEquals(1, left.size());
        assertEquals(-1L, left.get(0).getLong("serverTime"));

        events.recordEvent("again", CustomEventKey.CUSTOM, map("x", 1));
        drain(events);
        // Logging resumes after the acknowledgement: the new event joins the one remaining record,
        // giving 2.
        assertEquals(2, events.loadEventCount());
    }
}
