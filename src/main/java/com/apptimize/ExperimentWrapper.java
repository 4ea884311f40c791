/*
 * Wraps a DependencyHolder and converts it to and from a JSON object that nests the holder's JSON
 * under one key. fromJson and toJson use the same key, so a round trip keeps the holder.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment that a filter group of a version-3 config refers to.
 */
public class ExperimentWrapper {
    public final DependencyHolder experiment;

    ExperimentWrapper(DependencyHolder experiment) {
        this.experiment = experiment;
    }

    static ExperimentWrapper fromJson(JSONObject json) throws JSONException {
        // getJSONObject throws JSONException when the key is missing or its value is not an
        // object.
        return new ExperimentWrapper(DependencyHolder.fromJson(json.getJSONObject("")));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", experiment.toJson());
        return json;
    }
}
