/*
 * Exercises attribute storage by type, and metric and custom-event recording, through the public
 * SDK calls, then reopens the same database files to check what was persisted. Saves are
 * asynchronous: the worker hands them to the main looper, which debounces them, so settle must run
 * before any reopen. drain must run before reading the events thread's queue. EventTracker and
 * EventRecorder are built directly on KeyValueDatabaseSupplier for the restore checks, with their
 * own file names where a test keeps its own store.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Attributes by type, and metrics and custom events, kept, persisted and restored. */
@RunWith(RobolectricTestRunner.class)
public class EventsAttributesTest {
    /**
     * Robolectric's application for the current test; each test calls setup on it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    static ApptimizeManager setup(Application app) {
        // Default options and no property overrides.
        return Apptimize.setup(app, "key-1", new ApptimizeOptions(), null);
    }

    /** Lets the worker hand its saves to the main looper, runs the 2 s debounce, then waits for the commit. */
    static void settle(Environment env) throws Exception {
        // The order matters: idling the looper before the worker has handed over would miss saves,
        // and returning before the second wait could let a reopen read stale data. 3 s leaves 1 s
        // above the debounce, and each wait is capped at 5 s.
        env.getWorker().execute(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        env.getWorker().execute(() -> { }).get(5, TimeUnit.SECONDS);
    }

    /** Waits until the events thread has run what is posted so far (and the saves these post). */
    static void drain(EventManager events) throws InterruptedException {
        // Three rounds, because a task that runs in one round can post saves or further tasks that
        // the next round waits behind; each round fails the test if its latch is not released
        // within 20 s.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            events.eventsQueue.post(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
    }

    static Map<String, Object> map(String key, Object value) {
        // Mutable, unlike Collections.singletonMap, so tests can add entries when building
        // expected maps.
        Map<String, Object> m = new HashMap<>();
        m.put(key, value);
        return m;
    }

    @Test
    public void attributeCallsStoreByTypeAndPersist() throws Exception {
        ApptimizeManager sdk = setup(app);
        Environment env = sdk.getDataStore().eventManager.environment;
        // Clears earlier log lines so that the count below covers only this test's calls.
        ShadowLog.clear();

        sdk.setAttributes(map("lang", "en"));
        sdk.setEventProperty(AttributeType.USER_DATA, "plan", "pro");
        sdk.setEventProperties(AttributeType.USER_DATA, map("age", 30));
        sdk.setEventProperty(AttributeType.INSTALL, "src", "store");
        // Tracking INSTALL leaves that type with no attributes, as the empty map below shows.
        sdk.trackEvent(AttributeType.INSTALL);

        assertEquals(map("lang", "en"), sdk.getEventProperties(AttributeType.DEFAULT));
        Map<String, Object> user = map("plan", "pro");
        user.put("age", 30);
        assertEquals(user, sdk.getEventProperties(AttributeType.USER_DATA));
        assertTrue(sdk.getEventProperties(AttributeType.INSTALL).isEmpty());
        // EventReporter.onAttributesChanged sends the registered variables, once per call (no channel: logged)
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("EventTransport");
        // Five log entries for the five attribute calls above, the last coming from trackEvent.
        assertEquals(5, sent.size());
        assertTrue(sent.get(4).msg.startsWith("{\"\":["));

        settle(env);
        // Reopening primary.db with a new tracker proves the values reached storage and not only
        // memory.
        EventTracker restored = new EventTracker(new KeyValueDatabaseSupplier(app, "primary.db"), env);
        assertEquals(user, restored.getByType(AttributeType.USER_DATA));
        assertEquals(map("lang", "en"), restored.getByType(AttributeType.DEFAULT));
        assertTrue(restored.getByType(AttributeType.INSTALL).isEmpty());
    }

    @Test
    public void attributesMergeAndClearByType() throws Exception {
        ExperimentManager experiments = setup(app).getDataStore();
        Environment env = experiments.eventManager.environment;
        EventTracker tracker = new EventTracker(new KeyValueDatabaseSupplier(app, "merge.db"), env);
        // a refresh keeps the user's initial attributes also when its defaults changed the store
        Method refresh = ExperimentManager.class.getDeclaredMethod("refreshWithAttributes", Map.class, Map.class);
        refresh.setAccessible(true);
        refresh.invoke(experiments, map("d", 1), map("u", 2));
        EventTracker attributes = (EventTracker) ExperimentsTest.field(experiments, "attributeStore");
        assertEquals(map("u", 2), attributes.getByType(AttributeType.INITIAL));

        // track returns true only when the stored map changed: repeating a=1 gives false, and
        // adding b=2 gives true.
        assertTrue(tracker.track(AttributeType.USER_DATA, map("a", 1)));
        assertFalse(tracker.track(AttributeType.USER_DATA, map("a", 1)));
        assertTrue(tracker.track(AttributeType.USER_DATA, map("b", 2)));
        // The same key a under USER_PROFILE is stored apart from USER_DATA.
        assertTrue(tracker.track(AttributeType.USER_PROFILE, map("a", 9)));
        tracker.track(AttributeType.INSTALL, map("i", 3));

        Map<String, Object> merged = map("a", 1);
        merged.put("b", 2);
        assertEquals(merged, tracker.getByType(AttributeType.USER_DATA));
        assertEquals(2, tracker.getByKind(AttributeKind.USER).size());
        // Clearing one type leaves the other type of the same kind untouched.
        tracker.clear(AttributeType.USER_DATA);
        assertTrue(tracker.getByType(AttributeType.USER_DATA).isEmpty());
        assertEquals(map("a", 9), tracker.getByType(AttributeType.USER_PROFILE));

        settle(env);
        Map<String, Object> all = map("a", 9);
        all.put("i", 3);
        // getAll on the reopened store merges every type: a=9 from USER_PROFILE and i=3 from
        // INSTALL, while the cleared USER_DATA adds nothing.
        assertEquals(all, new EventTracker(new KeyValueDatabaseSupplier(app, "merge.db"), env).getAll());
    }

    @Test
    public void metricCallsReachRecorderPipelineAndListeners() throws Exception {
        ApptimizeManager sdk = setup(app);
        ExperimentManager experiments = sdk.getDataStore();
        EventManager events = experiments.eventManager;
        List<String> heard = new ArrayList<>();
        // Records name:key for each event; the other two callbacks are not exercised here.
        experiments.addEventListener(new ExperimentEventListener() {
            @Override
            public void onEvent(String name, CustomEventKey key, Map<String, Object> properties) {
                heard.add(name + ":" + key);
            }

            @Override
            public void onExperimentChanged(long id) {
            }

            @Override
            public void onDeviceIdChanged(String deviceId) {
            }
        });

        sdk.setNumberAttribute("score", 3);
        sdk.addNumberAttribute("score", 2);
        sdk.setAttribute("buy", CustomEventKey.CUSTOM, map("item", "hat"));

        // The listener is called synchronously: the three calls above produce three entries before
        // any drain.
        assertEquals(3, heard.size());
        assertEquals("buy:CUSTOM", heard.get(2));
        drain(events);
        // Read only after drain, so the events thread has appended both the metric and the custom
        // event.
        String queued = events.getQueuedEvents().toString();
        assertTrue(queued.contains("\"name\":\"score\""));
        assertTrue(queued.contains("\"item\":\"hat\""));
        // with no experiment running the result set holds no entry; its version counts the three changes
        settle(events.environment);
        ResultSet restored = new EventRecorder(new KeyValueDatabaseSupplier(app, "primary.db"), events.environment).getSnapshot();
        assertEquals(3, restored.getVersion());
        assertTrue(restored.getMetrics().isEmpty());
    }

    @Test
    public void metricValuesAreKeptPerExperimentAndRestored() throws Exception {
        Environment env = setup(app).getDataStore().eventManager.environment;
        EventRecorder recorder = new EventRecorder(new KeyValueDatabaseSupplier(app, "results.db"), env);
        // An entry for experiment 7 is put in by hand so that metric values have somewhere to
        // land; without it the map stays empty, as in the previous test.
        recorder.snapshot.getMetrics().put(7L, new ResultEntry(7L, "exp"));

        recorder.setValue("score", 3);
        // increment adds to the value already set: 3 + 2 gives 5 for score, while clicks starts
        // from nothing and becomes 1.
        recorder.increment("score", 2);
        recorder.increment("clicks", 1);
        settle(env);

        ResultSet restored = new EventRecorder(new KeyValueDatabaseSupplier(app, "results.db"), env).getSnapshot();
        Map<String, Double> values = restored.getMetrics().get(7L).values.toMap();
        assertEquals(Double.valueOf(5), values.get("score"));
        assertEquals(Double.valueOf(1), values.get("clicks"));
        // The restored version equals the live one, so the last change was saved too.
        assertEquals(recorder.getSnapshot().getVersion(), restored.getVersion());

        // removeItem empties the values of entry 7 but keeps the entry itself in the map.
        recorder.removeItem(7L);
        assertTrue(recorder.getSnapshot().getMetrics().get(7L).values.toMap().isEmpty());
    }
}
