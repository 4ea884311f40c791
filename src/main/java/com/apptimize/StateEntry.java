/*
 * Holds one stored experiment state: a config with the app version, name and metrics string it
 * came with, a time that serves as its id, the pending test ids and the install id. Instances
 * never change; withPendingIds and withConfig return new entries with one field replaced. toJson
 * writes a flag saying whether the config is an Experiment, and fromJson uses that flag to pick
 * the matching parser.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored experiment state: the config with the app version, event name and metrics it came
 * with, when it was stored (its id), the pending test ids and the install id.
 */
public class StateEntry {
    private final String appVersion;
    private final String name;
    private final String metrics;
    private final long time;
    private final BaseConfig config;
    private final Set<Long> pendingIds;
    private final String installId;

    public StateEntry(String appVersion, String name, String metrics, long time, BaseConfig config,
                      Set<Long> pendingIds, String installId) {
        this.appVersion = appVersion;
        this.name = name;
        this.metrics = metrics;
        this.time = time;
        this.config = config;
        // Copies the ids and wraps the copy read-only, so a later change to the caller's set has
        // no effect; null becomes the empty set.
        this.pendingIds = pendingIds == null ? Collections.<Long>emptySet()
                : Collections.unmodifiableSet(new HashSet<Long>(pendingIds));
        this.installId = installId;
    }

    public BaseConfig getConfig() {
        return config;
    }

    public String getName() {
        return name;
    }

    public String getMetrics() {
        return metrics;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * The stored time doubles as the entry's id and is boxed on return.
     */
    public Long getId() {
        return time;
    }

    public Set<Long> getPendingIds() {
        // Returns a fresh mutable copy, so changes to it leave this entry untouched.
        return new HashSet<Long>(pendingIds);
    }

    /**
     * Passing null yields an entry with no pending ids.
     */
    public StateEntry withPendingIds(Set<Long> ids) {
        return new StateEntry(appVersion, name, metrics, time, config, ids, installId);
    }

    public StateEntry withConfig(BaseConfig newConfig) {
        return new StateEntry(appVersion, name, metrics, time, newConfig, pendingIds, installId);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appVersion", appVersion);
        json.put("name", name);
        json.put("metrics", metrics);
        json.put("time", time);
        // Records whether config is an Experiment; fromJson reads this flag to choose between
        // Experiment.fromJson and ExperimentConfig.fromJson.
        json.put("experiment", config instanceof Experiment);
        // config must be non-null here, or toJson throws NullPointerException.
        json.put("config", config.toJson());
        json.put("pendingIds", new JSONArray(pendingIds));
        json.put("installId", installId);
        return json;
    }

    public static StateEntry fromJson(JSONObject json, Environment env) throws JSONException {
        JSONObject configJson = json.getJSONObject("config");
        // config, experiment and time are required and throw JSONException when missing; the
        // string fields and pendingIds are optional.
        BaseConfig config = json.getBoolean("experiment")
                ? Experiment.fromJson(configJson, env)
                : ExperimentConfig.fromJson(configJson, env);
        Set<Long> ids = new HashSet<Long>();
        // A missing pendingIds array gives an empty set rather than failing.
        JSONArray idsJson = json.optJSONArray("pendingIds");
        if (idsJson != null) {
            for (int i = 0; i < idsJson.length(); i++) {
                ids.add(idsJson.getLong(i));
            }
        }
        return new StateEntry(
                json.optString("appVersion", null),
                json.optString("name", null),
                json.optString("metrics", null),
                json.getLong("time"),
                config,
                ids,
                json.optString("installId", null));
    }
}
