/*
 * A BaseEvent built from a LimitEventBuilder that adds one field, the builder's count, to the
 * event's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marker event: the event log reached its limit with this many queued events; later events are dropped.
 */
class LimitEvent extends BaseEvent {
    private final int count;

    static LimitEventBuilder builder() {
        return new LimitEventBuilder();
    }

    LimitEvent(LimitEventBuilder builder) {
        super(builder);
        this.count = builder.count;
    }

    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        // For example, a log that reached its limit at 500 queued events writes count 500.
        jsonObject.put("count", count);
    }
}
