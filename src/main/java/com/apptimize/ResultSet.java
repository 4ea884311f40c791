/*
 * Holds metric results in two groups, a map keyed by experiment id and a plain list, plus a
 * version number, and converts them to and from a JSON object with the keys metrics, events and
 * version. toJson writes each entry through ResultEntry.toJson, and fromJson rebuilds them through
 * ResultEntry.fromJson, re-keying the metrics by each entry's info id. The constructor keeps the
 * given collections as they are and the getters return them directly, so a change made through
 * either side is seen by the other.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A versioned set of metric results: the entries of the running experiments by id, and those of ended ones.
 */
public class ResultSet {
    private final Map<Long, ResultEntry> metrics;
    private final List<ResultEntry> events;
    private final long version;

    public ResultSet() {
        // The empty set starts at version 0 with a mutable HashMap and ArrayList.
        this(new HashMap<Long, ResultEntry>(), new ArrayList<ResultEntry>(), 0);
    }

    public ResultSet(Map<Long, ResultEntry> metrics, List<ResultEntry> events, long version) {
        this.metrics = metrics;
        this.events = events;
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    public Map<Long, ResultEntry> getMetrics() {
        return metrics;
    }

    public List<ResultEntry> getEvents() {
        return events;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray metricsJson = new JSONArray();
        // Only the entries are written, not their map keys; fromJson recovers each key from the
        // entry's info id, so an entry stored under any other key comes back under its id.
        for (ResultEntry entry : metrics.values()) {
            metricsJson.put(entry.toJson());
        }
        JSONArray eventsJson = new JSONArray();
        for (ResultEntry entry : events) {
            eventsJson.put(entry.toJson());
        }
        json.put("metrics", metricsJson);
        json.put("events", eventsJson);
        json.put("version", version);
        return json;
    }

    /**
     * The environment argument is not used here. A missing metrics, events or version key makes
     * the getJSONArray or getLong call throw JSONException, so the whole set fails rather than
     * loading partly.
     */
    public static ResultSet fromJson(JSONObject json, Environment environment) throws JSONException {
        Map<Long, ResultEntry> metrics = new HashMap<>();
        JSONArray metricsJson = json.getJSONArray("metrics");
        for (int i = 0; i < metricsJson.length(); i++) {
            ResultEntry entry = ResultEntry.fromJson(metricsJson.getJSONObject(i));
            // When two metrics entries share an id, the one read last replaces the earlier one.
            metrics.put(entry.info.getId(), entry);
        }
        List<ResultEntry> events = new ArrayList<>();
        JSONArray eventsJson = json.getJSONArray("events");
        for (int i = 0; i < eventsJson.length(); i++) {
            events.add(ResultEntry.fromJson(eventsJson.getJSONObject(i)));
        }
        return new ResultSet(metrics, events, json.getLong("version"));
    }
}
