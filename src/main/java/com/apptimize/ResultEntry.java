/*
 * One experiment's metric values with its id and name, serializable to JSON and compared by value.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metric results of one experiment in a session.
 */
public class ResultEntry {
    final ResultInfo info;
    final ResultValues values = new ResultValues();

    public ResultEntry(long id, String name) {
        this.info = new ResultInfo(id, name);
    }

    void reset() {
        // Clears only the values; the id and name stay.
        values.clear();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", info.getId());
        json.put("name", info.getName());
        json.put("values", new JSONObject(values.toMap()));
        return json;
    }

    static ResultEntry fromJson(JSONObject json) throws JSONException {
        // id and values are required and throw when missing; name is optional and may be null.
        ResultEntry entry = new ResultEntry(json.getLong("id"), json.optString("name", null));
        JSONObject values = json.getJSONObject("values");
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getDouble throws when a value cannot be read as a number.
            entry.values.set(key, values.getDouble(key));
        }
        return entry;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResultEntry)) {
            return false;
        }
        ResultEntry other = (ResultEntry) o;
        return info.equals(other.info) && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares, so equal entries hash equally.
        return info.hashCode() * 31 + values.hashCode();
    }
}
