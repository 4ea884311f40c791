/*
 * Wraps a property map and either compares it with another component or serializes it. compareTo
 * scores a match by comparing property values through String.valueOf, and serialize turns a list
 * of components into a JSON array of objects.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A set of named properties: one element of a view path, or a map that a targeting rule matches.
 */
class Component {
    private final Map<?, ?> properties;

    Component(Map<?, ?> properties) {
        this.properties = properties;
    }

    /**
     * How well other matches this one: -1 when one of this component's properties is missing from
     * other or has another value, else the number of properties that match.
     */
    int compareTo(Component other, ComparatorOptions options) {
        int matched = 0;
        for (Map.Entry<?, ?> entry : properties.entrySet()) {
            if (!other.properties.containsKey(entry.getKey())) {
                return -1;
            }
            Object mine = entry.getValue();
            Object theirs = other.properties.get(entry.getKey());
            // Values compare by their text, so Integer 3 and String "3" match, while null matches
            // only null.
            if (mine == null ? theirs != null : theirs == null || !String.valueOf(mine).equals(String.valueOf(theirs))) {
                return -1;
            }
            matched++;
        }
        // Properties found only in other do not lower the score: {kind} against {kind, id} scores
        // 1, while {kind, id} against {kind} scores -1.
        return matched;
    }

    /**
     * A path as a JSON array with one object per element.
     */
    static JSONArray serialize(List<Component> path) {
        JSONArray json = new JSONArray();
        for (Component component : path) {
            Map<String, Object> copy = new HashMap<String, Object>();
            for (Map.Entry<?, ?> entry : component.properties.entrySet()) {
                // Keys become strings for the JSONObject, and a null key becomes "null".
                copy.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            json.put(new JSONObject(copy));
        }
        return json;
    }
}
