/*
 * Reuses RequiredRules parsing and condition storage under a separate type.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rules that exclude a config node (any one is enough), read from the node's JSON like the
 * RequiredRules.
 */
public class ExclusionRules extends RequiredRules {
    /**
     * A shared instance that holds no conditions.
     */
    static final ExclusionRules DEFAULT = new ExclusionRules(Collections.<Condition>emptyList());

    ExclusionRules(List<Condition> conditions) {
        super(conditions);
    }

    public static ExclusionRules fromJson(JSONObject json, Environment env) throws JSONException {
        // Parses the JSON as RequiredRules, then rewraps its condition list in this type.
        return new ExclusionRules(RequiredRules.fromJson(json, env).getConditions());
    }
}
