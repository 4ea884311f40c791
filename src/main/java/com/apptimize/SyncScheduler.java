/*
 * Coalesces upload requests for one ExperimentManager, which is attached after construction.
 * schedule restarts a five-second timer whose callback calls syncNow; syncNow moves the work to
 * the thread pool; runNow uploads on the caller's thread through the manager's sendPendingData.
 * send builds the upload body and posts it. After shutdown, none of these start new work.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the ExperimentManager's pending results and events: after a short delay (schedule), at once on
 * a background thread (syncNow) or on the caller's thread (runNow); send() posts one upload.
 */
public class SyncScheduler {
    static final String logTag = SyncScheduler.class.getSimpleName();
    /**
     * Each schedule call restarts this delay, so a burst of calls within five seconds leads to one
     * upload.
     */
    static final long SYNC_DELAY_MS = 5000;

    private final ConfigFetcher fetcher;
    private final Subscription timer;
    /**
     * Volatile because attach can run on another thread; each method reads it once into a local,
     * so the null check and the use see the same manager.
     */
    private volatile ExperimentManager manager;
    /**
     * Once set it stays set: schedule and syncNow then return at once, and runNow only cancels the
     * timer.
     */
    private volatile boolean shutdown = false;

    public SyncScheduler(ConfigFetcher fetcher, Environment environment) {
        this.fetcher = fetcher;
        this.timer = environment.getScheduler().createTimer(new SyncTimerTask(this));
    }

    public void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    public void schedule() {
        if (shutdown) {
            return;
        }
        ExperimentManager current = manager;
        // With sendImmediately, the delay is skipped and the upload starts on the thread pool
        // right away.
        if (current != null && current.sendImmediately) {
            syncNow();
            return;
        }
        timer.schedule(SYNC_DELAY_MS);
    }

    public void syncNow() {
        if (shutdown) {
            return;
        }
        // Cancelling the pending timer run keeps it from starting a second upload just after this
        // one.
        timer.cancel();
        AsyncExecutors.threadPool.execute(new SendPendingTask(this));
    }

    public void runNow() {
        // Without an attached manager this only cancels the timer.
        timer.cancel();
        ExperimentManager current = manager;
        if (current != null && !shutdown) {
            current.sendPendingData();
        }
    }

    /**
     * Puts all pending data into one JSON body and returns the fetcher's connection, or null when
     * building the body fails. activeIds is added only when a snapshot is given.
     */
    public HttpURLConnection send(List<GroupNode> tests, StateEntry state, ResultSet results,
            Map<String, Object> pendingAttributes, Map<String, Object> allAttributes, long lastSequence,
            List<JSONObject> events, Snapshot snapshot) {
        JSONObject body = new JSONObject();
        try {
            JSONArray testsJson = new JSONArray();
            for (GroupNode test : tests) {
                testsJson.put(test.toJson());
            }
            body.put("tests", testsJson);
            body.put("state", state.toJson());
            body.put("results", results.toJson());
            body.put("pendingAttributes", new JSONObject(pendingAttributes));
            body.put("attributes", new JSONObject(allAttributes));
            body.put("lastSequence", lastSequence);
            body.put("events", new JSONArray(events));
            if (snapshot != null) {
                body.put("activeIds", new JSONArray(snapshot.getActiveIds()));
            }
        } catch (JSONException e) {
            Logger.error(logTag, e.getMessage(), e);
            return null;
        }
        ExperimentManager current = manager;
        // Without an attached manager, the request carries a null user id.
        return fetcher.requestConnection(current == null ? null : current.getUserId(), body.toString());
    }

    public void shutdown() {
        shutdown = true;
        timer.cancel();
    }
}
