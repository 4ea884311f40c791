/*
 * Immutable event built only from a GapEventBuilder: the constructor copies the builder's two
 * durations and from/to range, and fillJson writes them with the session id under fixed keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marker event: the event log skips the time from one point to another.
 */
class GapEvent extends BaseEvent {
    private final long gapTime;
    private final long gapClockTime;
    private final long from;
    private final long to;
    private final String sessionId;

    static GapEventBuilder builder() {
        return new GapEventBuilder();
    }

    GapEvent(GapEventBuilder builder) {
        super(builder);
        this.gapTime = builder.gapTime;
        this.gapClockTime = builder.gapClockTime;
        this.from = builder.from;
        this.to = builder.to;
        // Read once at build time; without an environment the session is null, and org.json's put
        // with null drops the key.
        this.sessionId = builder.environment != null ? builder.environment.getSessionId() : null;
    }

    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("gapTime", gapTime);
        jsonObject.put("gapClockTime", gapClockTime);
        jsonObject.put("from", from);
        jsonObject.put("to", to);
        jsonObject.put("session", sessionId);
    }
}
