/*
 * A JSONObject describing one dynamic variable with the keys name, type and value. JSONObject.wrap
 * converts the value into a JSON-ready form, such as a JSONArray for a collection.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One dynamic variable sent to the dashboard: name, type and value.
 */
class VariableRecord extends JSONObject {
    final EventReporter reporter;

    VariableRecord(EventReporter reporter, ApptimizeVar var, String name, Object value) throws JSONException {
        this.reporter = reporter;
        put("name", name);
        put("type", ApptimizeVarAccess.getType(var));
        put("value", JSONObject.wrap(value));
    }
}
