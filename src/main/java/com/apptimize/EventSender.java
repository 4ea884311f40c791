/*
 * Records analytics events for an owning EventManager and hands them to its pendingEvents queue
 * for sending. The public methods post their work to owner.eventsQueue. The private methods run
 * there and share the ID, sequence, time-limit and count fields without locks. Before an event is
 * added, it gets the current ID, the next sequence number and an adjusted time that is at least
 * one past the last one handed out, unless a gap event has reset that floor. When sent events are
 * acknowledged, handleResponse removes them from storage, adds a date event built from the
 * response, applies any deferred ID change, then writes and commits what is still pending.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class EventSender implements EventSink {

    // Log messages and header values, XOR-encoded and decoded once
    private static final String[] STRINGS = new String[8];

    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask cycles through five values by position; for example, position 7 gives 7
                // % 5 = 2 and mask 87.
                switch (pos % 5) {
                    case 0:
                        mask = 118;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    default:
                        mask = 107;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }
    
    final EventManager owner;
    private final EventSink delegate;
    
    private volatile boolean stopped;
    private Handler handler;
    
    /**
     * Highest adjusted time handed out so far; clampTimestamp raises it and recordGap lowers it.
     */
    private long limit;
    /**
     * Last sequence number used; stampAndStore advances it by one per event.
     */
    private long timestamp;
    /**
     * Stored plus pending events, checked by canQueue against a cap of 1000.
     */
    private int count;
    /**
     * Set once the limit event has been stored, so only one is recorded until handleResponse sees
     * the count drop to zero.
     */
    private boolean limitReached;
    private String lastId;
    private Map<String, Object> lastParams;
    /**
     * ID most recently requested through setId; it differs from lastId while the switch waits for
     * room in the queue.
     */
    private String pendingId;
    /**
     * Non-null only while paused; it holds the latch that the blocked queue task waits on.
     */
    private AtomicReference<CountDownLatch> pendingLatch;
    
    
    EventSender(EventManager owner) {
        this.owner = owner;
        this.delegate = this;

        stopped = false;
        
        limit = 0L;
        timestamp = 0L;
        count = 0;
        limitReached = false;
        
        lastId = null;
        pendingId = lastId;
        pendingLatch = new AtomicReference<>(null);
        
        // Loads saved state on the events queue, posted from the constructor ahead of any task
        // that this instance's methods post later.
        loadStateIfEnabled();
        
        handler = null;
    }

    @Override
    public synchronized void stop() {
        // The stopped flag is read by tasks already on the queue, so work they have not started
        // yet is dropped.
        stopped = true;
        owner.pendingEvents.stop();
    }


    @Override
    public synchronized boolean isStopped() {
        return stopped;
    }

    @Override
    public void pause() {
        final CountDownLatch latch = new CountDownLatch(1);
        // Only the first pause installs a latch; further calls do nothing until resume clears it.
        // The posted task blocks the queue thread until the latch is counted down or the thread is
        // interrupted.
        if (pendingLatch.compareAndSet(null, latch)) {
            owner.eventsQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }
            });
        }
    }

    @Override
    public void resume() {
        // Clearing the reference lets a later pause block again; with no pause in effect, this
        // does nothing.
        CountDownLatch latch = pendingLatch.getAndSet(null);
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void setId(final String id) {
        owner.eventsQueue.post(new Runnable() {
            @Override
            public void run() {
                updateId(id);
            }
        });
    }

    @Override
    public void submit(final BaseBuilder<?, ?> builder, final SendMode requestType) {
        owner.eventsQueue.post(new Runnable() {
            @Override
            public void run() {
                submitBuilder(builder, requestType);
            }
        });
    }

    @Override
    public void onEventsSent(final List<JSONObject> events, final HttpURLConnection urlConnection) {
        owner.eventsQueue.post(new Runnable() {
            @Override
            public void run() {
                handleResponse(events, urlConnection);
            }
        });
    }

    private void loadStateIfEnabled() {
        if (owner.runtime.get().isEnabled()) {
            owner.eventsQueue.post(new Runnable() {
                @Override
                public void run() {
                    loadState();
                }
            });
        }
    }

    /**
     * Should only be called from the events queue
     */
    private void loadState() {
        // Permits disk access on this thread and saves the previous policy, which the finally
        // block restores.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            EventReader reader = owner.storage.open().reader();
            try {
                JSONObject lastEvent = reader.readState();
                int queueCount = reader.count();

                try {
                    // The read is committed before any field changes. State is restored only when
                    // a saved last event exists.
                    reader.commit();

                    if (lastEvent != null) {
                        timestamp = BaseEvent.readTimestamp(lastEvent);
                        limit = BaseEvent.readDuration(lastEvent);
                        lastParams = Collections.unmodifiableMap(new HashMap<>(BaseEvent.readParams(lastEvent)));
                        count = queueCount;
                        // Setting both IDs to the saved label means updateId sees no change until
                        // a different ID arrives.
                        lastId = pendingId = BaseEvent.readLabel(lastEvent);
                    }
                } catch (JSONException e) {
                    throw e;
                }
            } catch (JSONException e) {
                Logger.error(EventManager.TAG, STRINGS[0], e);
            } finally {
                reader.close();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Should only be called from the events queue
     */
    private void updateId(String id) {
        if (stopped) {
            return;
        }
        
        // Set next ID to queue
        pendingId = id;
        
        if (DeepEquals.equalsNullable(lastId, pendingId) || !canQueue(2)) {
            return;
        }
        
        // Two events are stored. The first keeps the old ID and names the next one; after lastId
        // switches, the second carries the new ID and names the previous one. For example, going
        // from "a" to "b" gives an event stamped "a" with next "b", then one stamped "b" with
        // previous "a".
        StringValueEventBuilder<?> closeEvent = StringValueEvent.createBuilder();
        closeEvent.setNextId(id);
        owner.prepareEvent(closeEvent);
        stampAndStore(closeEvent);
        
        String prevId = lastId;
        lastId = pendingId;
        TextValueEventBuilder<?> openEvent = TextValueEvent.createBuilder();
        openEvent.setPreviousId(prevId);
        owner.prepareEvent(openEvent);
        stampAndStore(openEvent);
    }

    /**
     * Should only be called from the events queue
     */
    private void submitBuilder(BaseBuilder<?, ?> builder, SendMode type) {
        owner.runtime.get().checkThread();
        
        if (stopped) {
            return;
        }
        
        // Find if the user is inconsistently submitting params
        checkParams(builder);
        
        // Two slots are required because a gap event may be stored ahead of the submitted one.
        if (!canQueue(2)) {
            return;
        }
        
        // Record a gap if the event is well before the last known time
        maybeRecordGap(builder);
        
        // Set the known ID and time stamp
        stampAndStore(builder);
        
        if (type == SendMode.IMMEDIATE) {
            // IMMEDIATE asks for the pending queue to be flushed once this event has been added.
            owner.pendingEvents.flush();
        }
        
        // Optional debugging messages
        try {
            owner.debugLog.log(builder.build().toJson());
        } catch (JSONException e) {
            Logger.debug(EventManager.TAG, STRINGS[7], e);
        }
    }

    /**
     * Should only be called from the events queue
     */
    private void stampAndStore(BaseBuilder<?, ?> builder) {
        builder.assignId(lastId);
        
        // For example, with timestamp 41 the event gets sequence 42 and timestamp becomes 42.
        builder.setSequence(timestamp + 1L);
        ++timestamp;
        
        clampTimestamp(builder);
        
        BaseEvent event = builder.build();
        owner.pendingEvents.add(event);
        ++count;
    }

    /**
     * Should only be called from the events queue
     */
    private void checkParams(BaseBuilder<?, ?> builder) {
        owner.runtime.get().checkThread();
        Map<String, Object> params = builder.getParams();
        // Internal events and the first submission never log; lastParams is replaced in every
        // case.
        if (lastParams != null && !DeepEquals.mapsEqual(params, lastParams) && builder.getKind() != CustomEventKey.INTERNAL) {
            Logger.info(EventManager.TAG, STRINGS[1]);
        }
        lastParams = params;
    }

    /**
     * Should only be called from the events queue
     */
    private boolean canQueue(int howMany) {
        // For example, count 998 with howMany 2 fits exactly, but count 999 fails. The first
        // failure stores a limit event, which raises count again.
        if (!limitReached && count + howMany <= 1000) {
            return true;
        }
        if (limitReached) {
            return false;
        }
        
        // We are at the limit, but that has just been reached, so notify
        LimitEventBuilder limitEvent = LimitEvent.builder();
        owner.prepareEvent(limitEvent);
        limitEvent.setCount(count);
        stampAndStore(limitEvent);
        
        limitReached = true;
        return false;
    }

    /**
     * Should only be called from the events queue
     */
    private void maybeRecordGap(BaseBuilder<?, ?> builder) {
        // A gap is recorded when the time is at least 60000 ms below limit; for example, limit
        // 100000 and time 40000 qualify.
        if (builder.getTime() > limit - 60000L) {
            return;
        }
        
        recordGap(builder.getTime(), builder.getClockTime());
    }

    /**
     * Should only be called from the events queue
     */
    private void clampTimestamp(BaseBuilder<?, ?> builder) {
        // For example, with limit 5000, time 6000 keeps 6000 and sets limit to 6000, while time
        // 4990 becomes 5001 and sets limit to 5001.
        if (builder.getTime() > limit) {
            builder.setAdjustedTime(builder.getTime());
            limit = builder.getTime();
        } else {
            builder.setAdjustedTime(limit + 1L);
            ++limit;
        }
    }

    /**
     * Record that a discontinuity exists between the last reported point in time, and the one about to be reported
     *
     * Should only be called from the events queue
     */
    private void recordGap(long time, long clockTime) {
        if (stopped) {
            return;
        }
        
        GapEventBuilder gapEvent = GapEvent.builder();
        owner.prepareGapEvent(gapEvent);
        gapEvent.setGapTime(time);
        gapEvent.setGapClockTime(clockTime);
        gapEvent.setEnvironment(owner.environment);
        // The gap spans one past the old limit up to the new time. Limit is then lowered, so later
        // adjusted times restart near that time. For example, limit 100000 and time 40000 give a
        // span from 100001 to 40000 and a new limit of 39999.
        long previousLimit = limit + 1L;
        limit = time - 1L;
        gapEvent.setFrom(previousLimit).setTo(time);
        
        stampAndStore(gapEvent);
    }

    /**
     * Should only be called from the events queue
     */
    public void handleResponse(List<JSONObject> events, HttpURLConnection urlConnection) {
        owner.runtime.get().checkThread();

        if (events.size() == 0) {
            return;
        }
        
        // Store state so failed attempt can be rolled back
        boolean limitReachedSnapshot = limitReached;
        
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            boolean success = false;
            
            EventWriter writer = owner.storage.open().writer();
            // Holding the pendingEvents monitor keeps the writeTo, commit and onCommitted steps
            // together against other code that locks the same object.
            synchronized (owner.pendingEvents) {
                try {
                    writer.removeSent(events);
                
                    count = writer.count() + owner.pendingEvents.size();
                
                    if (count == 0) {
                        limitReached = false;
                    }
                
                    // The date event needs one slot; when there is none, canQueue may store the
                    // limit event instead.
                    if (canQueue(1)) {
                        stampAndStore(buildDateEvent(events, urlConnection));
                    }
                
                    // Applies an ID switch that updateId skipped earlier for lack of room.
                    if (!DeepEquals.equalsNullable(pendingId, lastId)) {
                        updateId(pendingId);
                    }
                
                    owner.pendingEvents.writeTo(writer);
                
                    writer.commit();
                    success = true;
                } finally {
                    writer.close();
                
                    // onCommitted runs only after a successful commit. On failure the exception
                    // still propagates after the rollback.
                    if (success) {
                        owner.pendingEvents.onCommitted();
                    } else {
                        // Roll back state changes
                        limitReached = limitReachedSnapshot;
                    }
            
                    count = owner.loadEventCount();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Should only be called from the events queue
     */
    private BaseBuilder<?, ?> buildDateEvent(List<JSONObject> events, HttpURLConnection urlConnection) {
        owner.runtime.get().checkThread();

        // These stay -1 when they cannot be read. They come from the first and last elements of
        // the list, not from a search.
        long minTs = -1L, maxTs = -1L;
        try {
            minTs = BaseEvent.readTimestamp(events.get(0));
            maxTs = BaseEvent.readTimestamp(events.get(events.size() - 1));
        } catch (JSONException e) {
            Logger.error(EventManager.TAG, STRINGS[4], e);
        }
        long serverTime = -1L;
        // A missing header or an unparsable date leaves serverTime at -1; the first case logs at
        // info, the second logs a warning with the raw value.
        String headerValue = urlConnection.getHeaderField(STRINGS[5]);
        try {
            if (headerValue != null) {
                SimpleDateFormat format = new SimpleDateFormat(STRINGS[6], Locale.US);
                serverTime = format.parse(headerValue).getTime();
            } else {
                Logger.info(EventManager.TAG, STRINGS[3]);
            }
        } catch (ParseException e) {
            Logger.warn(EventManager.TAG, STRINGS[2] + headerValue, e);
        }
        
        DateEventBuilder dates = DateEvent.builder();
        owner.prepareEvent(dates);

        return dates.setServerTime(serverTime).setFirstTimestamp(minTs).setLastTimestamp(maxTs);
    }

    private void ensureHandler() {
        // Does nothing unless EventManager.useHandlerThread is set. Otherwise it starts the
        // handler thread once, then posts a HandlerSyncTask with a fresh latch and blocks until
        // that latch is counted down or the wait is interrupted.
        if (!EventManager.useHandlerThread) {
            return;
        }

        if (handler == null) {
            EventHandlerThread handlerThread = new EventHandlerThread(this);
            handlerThread.start();
            
            handler = new Handler(handlerThread.waitForLooper());
        }

        final CountDownLatch latch = new CountDownLatch(1);
        handler.post(new HandlerSyncTask(this, latch));
    
        try {
            latch.await();
        } catch (InterruptedException e) {
            // We cannot help it
        }
    }
}
