/*
 * Moves a stored result set from an earlier key into the recorder only when the recorder's current
 * snapshot has no metrics and no events, so a snapshot that already holds data is kept.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a result set stored under the earlier key into EventRecorder when it has none; the earlier key is then removed.
 */
class PreviousStoredResults implements StoredValue<JSONObject> {
    final EventRecorder recorder;
    final Environment environment;

    PreviousStoredResults(EventRecorder recorder, Environment environment) {
        this.recorder = recorder;
        this.environment = environment;
    }

    @Override
    public String getKey() {
        return "results.previous";
    }

    @Override
    public void onLoaded(JSONObject value) {
        if (value == null) {
            return;
        }
        try {
            // Parsing runs outside the lock. Only the emptiness check and the replacement are done
            // while holding the recorder's monitor, so both happen together.
            ResultSet results = ResultSet.fromJson(value, environment);
            synchronized (recorder) {
                if (recorder.snapshot.getMetrics().isEmpty() && recorder.snapshot.getEvents().isEmpty()) {
                    recorder.snapshot = results;
                }
            }
        } catch (JSONException e) {
            // Malformed results are logged and skipped, and the current snapshot stays as it was.
            Logger.error(EventRecorder.logTag, getKey(), e);
        }
    }

    @Override
    public boolean isRemoved() {
        return true;
    }

    @Override
    public JSONObject getValue() {
        return null;
    }
}
