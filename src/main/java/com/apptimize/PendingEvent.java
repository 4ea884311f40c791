/*
 * Exposes a sequence number and, for a given evaluation context, the header rules and body rules
 * as JSON arrays.
 */
package com.apptimize;

import org.json.JSONArray;

/**
 * An event bundle that the preview channel reports, with the rules that do and do not match.
 */
public interface PendingEvent {
    Long getSequence();

    JSONArray serializeHeaderRules(EvalContext context);

    JSONArray serializeBodyRules(EvalContext context);
}
