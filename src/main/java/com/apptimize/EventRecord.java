/*
 * A JSON object built at construction with the action's sequence and its header and body rules,
 * each serialized against the given context. It also keeps the reporter that built it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action of an experiment sent to the dashboard: its sequence and its rules evaluated for this user.
 */
class EventRecord extends JSONObject {
    final EventReporter reporter;

    EventRecord(EventReporter reporter, Long sequence, PendingEvent action, EvalContext context) throws JSONException {
        this.reporter = reporter;
        put("sequence", sequence);
        put("headerRules", action.serializeHeaderRules(context));
        put("bodyRules", action.serializeBodyRules(context));
    }
}
