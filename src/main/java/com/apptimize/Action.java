package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rules that exclude a config node (any one is enough), read from the node's JSON.
 */
public class Action {
    static final Action DEFAULT = new Action(Collections.<Condition>emptyList());

    private final List<Condition> conditions;

    Action(List<Condition> conditions) {
        this.conditions = Collections.unmodifiableList(new ArrayList<Condition>(conditions));
    }

    public static Action fromJson(JSONObject json, Environment env) throws JSONException {
        JSONArray array = json.optJSONArray("");
        if (array == null) {
            return DEFAULT;
        }
        List<Condition> conditions = new ArrayList<Condition>();
        for (int i = 0; i != array.length(); ++i) {
            conditions.add(Condition.fromJson(array.getJSONObject(i), env));
        }
        return new Action(conditions);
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
