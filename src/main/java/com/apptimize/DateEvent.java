/*
 * Immutable event of stored type DATE that holds three long times. They are copied from a
 * DateEventBuilder and written to JSON under fixed keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marker event written after an upload: the server's time and the first and last timestamps sent.
 */
class DateEvent extends BaseEvent {
    private final long serverTime;
    private final long firstTimestamp;
    private final long lastTimestamp;

    static DateEventBuilder builder() {
        return new DateEventBuilder();
    }

    DateEvent(DateEventBuilder builder) {
        super(builder);
        this.serverTime = builder.serverTime;
        this.firstTimestamp = builder.firstTimestamp;
        this.lastTimestamp = builder.lastTimestamp;
    }

    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        // Fields never set are written as 0, the default of a long in the builder.
        jsonObject.put("serverTime", serverTime);
        jsonObject.put("firstTimestamp", firstTimestamp);
        jsonObject.put("lastTimestamp", lastTimestamp);
    }
}
