/*
 * Parses a node's required conditions from JSON and writes them back, sharing one empty instance
 * when none are given.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rules a config node requires (all must hold), read from the node's JSON.
 */
public class RequiredRules {
    static final RequiredRules DEFAULT = new RequiredRules(Collections.<Condition>emptyList());

    private final List<Condition> conditions;

    RequiredRules(List<Condition> conditions) {
        // Copied and then wrapped, so the caller's list can change later without changing the
        // rules.
        this.conditions = Collections.unmodifiableList(new ArrayList<Condition>(conditions));
    }

    public static RequiredRules fromJson(JSONObject json, Environment env) throws JSONException {
        JSONArray array = json.optJSONArray("");
        if (array == null) {
            return DEFAULT;
        }
        List<Condition> conditions = new ArrayList<Condition>();
        for (int i = 0; i != array.length(); ++i) {
            // An element that is not a JSON object throws, failing the whole parse.
            conditions.add(Condition.fromJson(array.getJSONObject(i), env));
        }
        return new RequiredRules(conditions);
    }

    public void writeTo(JSONObject json) throws JSONException {
        // Empty rules write nothing, so DEFAULT round-trips as an absent array.
        if (!conditions.isEmpty()) {
            json.put("", Condition.toJsonArray(conditions));
        }
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
