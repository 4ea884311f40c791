/*
 * Writes each event to DebugLog under the EventManager tag.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Writes each submitted event to the debug log.
 */
class EventDebugLog {
    void log(JSONObject event) {
        DebugLog.writeEntry(EventManager.TAG, event);
    }
}
