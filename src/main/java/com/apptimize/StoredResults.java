/*
 * Persists the recorder's result set under the key results. onLoaded parses the stored JSON into a
 * ResultSet and installs it as the recorder's snapshot, and getValue serialises the current
 * snapshot back for saving.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores EventRecorder's result set: loads it at start and gives its JSON to save.
 */
class StoredResults implements StoredValue<JSONObject> {
    final EventRecorder recorder;
    final Environment environment;

    StoredResults(EventRecorder recorder, Environment environment) {
        this.recorder = recorder;
        this.environment = environment;
    }

    @Override
    public String getKey() {
        return "results";
    }

    @Override
    public void onLoaded(JSONObject value) {
        // Nothing was stored, so the recorder keeps whatever snapshot it already has.
        if (value == null) {
            return;
        }
        try {
            ResultSet results = ResultSet.fromJson(value, environment);
            synchronized (recorder) {
                recorder.snapshot = results;
            }
        } catch (JSONException e) {
            // A parse failure is only logged, and the previous snapshot stays in place.
            Logger.error(EventRecorder.logTag, getKey(), e);
        }
    }

    @Override
    public boolean isRemoved() {
        return false;
    }

    @Override
    public JSONObject getValue() throws JSONException {
        return recorder.getSnapshot().toJson();
    }
}
