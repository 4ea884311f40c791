/*
 * Resolves a rule value to the list of custom attribute records that contain this provider's name
 * as a key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A rule value made of the custom attribute records that carry the named entry.
 */
class ScriptProvider extends Provider {
    ScriptProvider(String scriptName) {
        super(scriptName);
    }

    @Override
    Object lookup(EvalContext context) {
        // No custom attributes gives null, whereas attributes with no matching record give an
        // empty list, so callers can tell the two cases apart.
        if (context.getCustomAttributes() == null) {
            return null;
        }
        List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> record : context.getCustomAttributes()) {
            // Only the key's presence is checked, so a record mapping the name to null still
            // matches.
            if (record.containsKey(name)) {
                records.add(record);
            }
        }
        return records;
    }
}
