/*
 * A name read from and written to JSON; the timeout is never parsed in, only set afterwards, and
 * appears in the output only once set.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named member of a grouped item; it takes the timeout of the bundle holding it.
 */
public class GroupMember {
    private final String name;
    private Long timeout;

    GroupMember(String name) {
        this.name = name;
    }

    static GroupMember fromJson(JSONObject json) throws JSONException {
        return new GroupMember(json.getString(""));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", name);
        if (timeout != null) {
            json.put("", timeout.longValue());
        }
        return json;
    }

    /**
     * Passing null removes the timeout from later JSON output.
     */
    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }
}
