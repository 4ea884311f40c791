package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rules that exclude a config node (any one is enough), read from the node's JSON like an
 * ExperimentContext's.
 */
public class Action extends ExperimentContext {
    static final Action DEFAULT = new Action(Collections.<Condition>emptyList());

    Action(List<Condition> conditions) {
        super(conditions);
    }

    public static Action fromJson(JSONObject json, Environment env) throws JSONException {
        return new Action(ExperimentContext.fromJson(json, env).getConditions());
    }
}
