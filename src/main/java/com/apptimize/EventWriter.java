/*
 * Adds writes to a reader session: upserting or removing key values, storing events, and deleting
 * rows of events already sent.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A write session on the local event database: stored values, queued events, and removal of sent events.
 */
public interface EventWriter extends EventReader {
    void onAttribute(String key, String value);

    void onRemove(String key);

    void onRecords(List<BaseEvent> events);

    void removeSent(List<JSONObject> sentEvents);
}
