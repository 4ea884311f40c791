/*
 * Parses a stored string as a JSONArray; text that is not an array throws JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A stored JSON array.
 */
class JsonArrayStorageKey implements StorageKey<JSONArray> {
    @Override
    public JSONArray parse(String value) throws JSONException {
        return new JSONArray(value);
    }
}
