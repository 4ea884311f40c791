/*
 * Wraps one DependencyHolder, and fromJson and toJson read and write it under the same single key
 * of a JSON object, so the two round-trip.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant override of a version-3 config.
 */
public class VariantOverride {
    public final DependencyHolder variant;

    VariantOverride(DependencyHolder variant) {
        this.variant = variant;
    }

    /**
     * getJSONObject throws JSONException when the key is missing or does not hold an object.
     */
    public static VariantOverride fromJson(JSONObject json) throws JSONException {
        return new VariantOverride(DependencyHolder.fromJson(json.getJSONObject("")));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", variant.toJson());
        return json;
    }
}
