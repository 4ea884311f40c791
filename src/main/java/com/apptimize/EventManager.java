/*
 * Entry point for analytics events. Each record method builds an event, stamps it with wall-clock
 * and elapsed-realtime times, and submits it to the EventSender sink as queued. queue and dispatch
 * send component paths as queued or immediate. Stored events are read back from the EventDatabase
 * through short reader sessions. markSent routes an upload's result through the uploader to the
 * sink.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The event log: builds the SDK's analytics events, sequences and stores them through EventSender in the
 * local event database, and hands them to the upload.
 */
public class EventManager {
    static final String TAG = EventManager.class.getSimpleName();
    static boolean useHandlerThread;

    final Environment environment;
    final SyncScheduler syncScheduler;
    final Handler eventsQueue;
    final AtomicReference<EventRuntime> runtime = new AtomicReference<>();
    final StateProviderSupplier storage;
    final PendingEvents pendingEvents;
    final EventDebugLog debugLog = new EventDebugLog();
    final EventSink sink;
    final EntryUploader uploader;

    public EventManager(Context context, Environment environment, SyncScheduler syncScheduler) {
        this.environment = environment;
        this.syncScheduler = syncScheduler;
        // The thread is started before getLooper, which waits for the looper. The handler and the
        // EventRuntime share this one looper.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        this.eventsQueue = new Handler(thread.getLooper());
        this.runtime.set(new EventRuntime(environment, thread.getLooper()));
        // A single database instance is created here, and the supplier returns it on every open,
        // so all sessions share one helper.
        final EventDatabase database = new EventDatabase(context);
        this.storage = new StateProviderSupplier() {
            @Override
            public StateProvider open() {
                return database;
            }
        };
        this.pendingEvents = new PendingEvents(this);
        this.sink = new EventSender(this);
        // The sink is built before the uploader because the uploader takes it. Uploads run as an
        // UploadRequestTask on the environment's scheduler.
        this.uploader = new EntryUploader(sink, environment.getScheduler(), new UploadRequestTask(this));
    }

    void prepareEvent(BaseBuilder<?, ?> builder) {
        // Wall-clock time gives the event's timestamp. elapsedRealtime is monotonic and unaffected
        // by clock changes, so it suits interval measurement.
        builder.setStartTime(System.currentTimeMillis());
        builder.setClockTime(SystemClock.elapsedRealtime());
    }

    void prepareGapEvent(GapEventBuilder builder) {
        prepareEvent(builder);
    }

    int loadEventCount() {
        // Disk access is allowed on this thread only for the read. The previous policy is restored
        // in finally, even when the read throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            EventReader reader = storage.open().reader();
            try {
                int count = reader.count();
                reader.commit();
                return count;
            } finally {
                reader.close();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    public void recordActiveTests(Set<Long> ids, List<TestEntry> entries) {
        // Active tests are recorded as an enrollment event whose count is -1.
        recordEnrollment(-1, ids, entries);
    }

    public void recordEnrollment(int epoch, Set<Long> ids, List<TestEntry> entries) {
        ListedEntriesEventBuilder<?> builder = ListedEntriesEvent.createBuilder()
                .setCount(epoch).setIds(ids).setEntries(entries);
        submit(builder);
    }

    public void recordParticipation(TestEntry entry) {
        submit(ParticipationEvent.createBuilder().setEntry(entry));
    }

    public void recordEvent(String name, CustomEventKey kind, Map<String, Object> params) {
        // The same params map is set both as the event params and as the general params.
        submit(CustomEvent.createBuilder().setEventName(name).setKind(kind).setEventParams(params).setParams(params));
    }

    public void setEventProperties(String name, Map<String, Object> properties) {
        submit(NamedAttributesEvent.createBuilder().setEventName(name).setAttributes(properties));
    }

    public void queue(List<Component> components) {
        submitComponents(components, SendMode.QUEUED);
    }

    public void dispatch(List<Component> components) {
        submitComponents(components, SendMode.IMMEDIATE);
    }

    private void submitComponents(List<Component> components, SendMode mode) {
        // Each component becomes its String.valueOf text, so a null entry is recorded as "null".
        // For example, components A and B produce the list ["A", "B"] under "components".
        List<String> path = new ArrayList<>();
        for (Component component : components) {
            path.add(String.valueOf(component));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("components", path);
        PlainEventBuilderImpl builder = PlainEvent.createBuilder().setParams(params);
        prepareEvent(builder);
        sink.submit(builder, mode);
    }

    public void setUserId(String userId) {
        sink.setId(userId);
    }

    public boolean hasPending() {
        // The in-memory count is checked first, so the database is read only when nothing is
        // pending in memory.
        return pendingEvents.size() > 0 || loadEventCount() > 0;
    }

    public List<JSONObject> getQueuedEvents() {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            EventReader reader = storage.open().reader();
            try {
                List<JSONObject> events = reader.queryAll();
                reader.commit();
                return events;
            } finally {
                reader.close();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    public void markSent(List<JSONObject> events, HttpURLConnection connection) {
        // run() is called directly, so the result is handled on the caller's thread.
        new PostEntriesRunnable(uploader, events, connection).run();
    }

    public void shutdown() {
        sink.stop();
    }

    private void submit(BaseBuilder<?, ?> builder) {
        prepareEvent(builder);
        sink.submit(builder, SendMode.QUEUED);
    }
}
