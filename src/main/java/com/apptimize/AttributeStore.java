/*
 * Keeps one key-value map per attribute type in an EnumMap and guards every public method with the
 * instance lock. Writes merge into a type's map. Reads always return fresh maps, either for one
 * type or for several types combined, so callers never hold the live maps. toJson and load persist
 * the whole store as an array of objects, each holding a type name and its values.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventTracker's store: attribute maps by type, merged on write and combined on read.
 */
class AttributeStore {
    private final Map<AttributeType, Map<String, Object>> values = new EnumMap<>(AttributeType.class);

    synchronized boolean merge(AttributeType type, Map<String, Object> properties) {
        // A type's map is created on its first write even when properties is empty, so an empty
        // merge still makes that type appear in toJson.
        Map<String, Object> current = values.get(type);
        if (current == null) {
            current = new HashMap<>();
            values.put(type, current);
        }
        boolean changed = false;
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            // A key is written when it is new, including a new key with a null value, or when
            // DeepEquals finds its value changed: merging {a=1, b=2} into {a=1} writes only b and
            // returns true, and the same merge again returns false.
            if (!current.containsKey(e.getKey()) || !DeepEquals.equalsNullable(current.get(e.getKey()), e.getValue())) {
                current.put(e.getKey(), e.getValue());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes the type's whole map, so the type drops out of every read and out of toJson.
     */
    synchronized void reset(AttributeType type) {
        values.remove(type);
    }

    synchronized Map<String, Object> get(AttributeType type) {
        Map<String, Object> current = values.get(type);
        return current != null ? new HashMap<>(current) : new HashMap<String, Object>();
    }

    synchronized Map<String, Object> getAll() {
        return combine(AttributeType.values());
    }

    synchronized Map<String, Object> getFor(AttributeKind kind) {
        return combine(kind.types);
    }

    synchronized Object getValue(AttributeType type, String key) {
        Map<String, Object> current = values.get(type);
        // A missing type, a missing key and a stored null all return null.
        return current != null ? current.get(key) : null;
    }

    /**
     * Called only with the lock held; types are applied in array order, and putAll lets a later
     * type overwrite a key from an earlier one.
     */
    private Map<String, Object> combine(AttributeType[] types) {
        Map<String, Object> result = new HashMap<>();
        for (AttributeType type : types) {
            Map<String, Object> current = values.get(type);
            if (current != null) {
                result.putAll(current);
            }
        }
        return result;
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray json = new JSONArray();
        // An EnumMap iterates in declaration order, so the array lists the types in that order.
        for (Map.Entry<AttributeType, Map<String, Object>> e : values.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("type", e.getKey().name());
            item.put("values", new JSONObject(e.getValue()));
            json.put(item);
        }
        return json;
    }

    /**
     * Merges into what is already stored instead of replacing it. An unknown type name makes
     * valueOf throw IllegalArgumentException, and the items before it stay merged.
     */
    synchronized void load(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.getJSONObject(i);
            JSONObject itemValues = item.getJSONObject("values");
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = itemValues.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, itemValues.get(key));
            }
            // merge is synchronized as well, and the lock is reentrant, so this nested call does
            // not block.
            merge(AttributeType.valueOf(item.getString("type")), map);
        }
    }
}
