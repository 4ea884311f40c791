/*
 * Wraps one JSON object per dependency. fromJson and the static toJson convert a whole JSON array
 * to a list and back, keeping the order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dependency that a config declares for the app (kept as its JSON description).
 */
public class Dependency {
    private final JSONObject json;

    Dependency(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        // Returns the wrapped object itself, so changes to it show in this Dependency.
        return json;
    }

    public static List<Dependency> fromJson(JSONArray array) throws JSONException {
        List<Dependency> result = new ArrayList<Dependency>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException on an element that is not an object, which fails
            // the whole list.
            result.add(new Dependency(array.getJSONObject(i)));
        }
        return result;
    }

    public static JSONArray toJson(List<Dependency> dependencies) {
        JSONArray array = new JSONArray();
        for (Dependency dependency : dependencies) {
            array.put(dependency.toJson());
        }
        return array;
    }
}
