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
public class ExperimentContext {
    static final ExperimentContext DEFAULT = new ExperimentContext(Collections.<Condition>emptyList());

    private final List<Condition> conditions;

    ExperimentContext(List<Condition> conditions) {
        this.conditions = Collections.unmodifiableList(new ArrayList<Condition>(conditions));
    }

    public static ExperimentContext fromJson(JSONObject json, Environment env) throws JSONException {
        JSONArray array = json.optJSONArray("");
        if (array == null) {
            return DEFAULT;
        }
        List<Condition> conditions = new ArrayList<Condition>();
        for (int i = 0; i != array.length(); ++i) {
            conditions.add(Condition.fromJson(array.getJSONObject(i), env));
        }
        return new ExperimentContext(conditions);
    }

    public void writeTo(JSONObject json) throws JSONException {
        if (!conditions.isEmpty()) {
            json.put("", Condition.toJsonArray(conditions));
        }
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
