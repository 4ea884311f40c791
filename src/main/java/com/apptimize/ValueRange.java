/*
 * Immutable half-open range of bucket values, with start included and end excluded. For example,
 * start 0 and end 50 covers 0 through 49, which is fifty values.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A half-open range [start, end) of bucket values.
 */
public class ValueRange {
    private final int start;
    private final int end;

    ValueRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    static ValueRange fromJson(JSONObject json) throws JSONException {
        return new ValueRange(json.getInt(""), json.getInt(""));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", start);
        json.put("", end);
        return json;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
