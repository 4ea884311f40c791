/*
 * Immutable map of named boolean flags that can be built from JSON and written back to JSON.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFlags {
    /**
     * The no-argument constructor keeps this shared empty map.
     */
    private Map<String, Boolean> values = Collections.EMPTY_MAP;

    public FeatureFlags() {
    }

    public FeatureFlags(Map<String, Boolean> values) {
        // Copying into a new HashMap before wrapping it means later changes to the argument do not
        // affect the flags.
        this.values = Collections.unmodifiableMap(new HashMap(values));
    }

    public static FeatureFlags fromJson(JSONObject json) throws JSONException {
        return new FeatureFlags(JsonUtils.toTypedMap(json, Boolean.class));
    }

    public JSONObject toJson() {
        return new JSONObject(this.values);
    }

    public Map<String, Boolean> getValues() {
        return this.values;
    }
}
