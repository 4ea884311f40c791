/*
 * Parses a stored string as a JSONObject; text that is not an object throws JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored JSON object.
 */
class JsonObjectStorageKey implements StorageKey<JSONObject> {
    @Override
    public JSONObject parse(String value) throws JSONException {
        return new JSONObject(value);
    }
}
