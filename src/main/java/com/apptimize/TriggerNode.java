/*
 * A named trigger in the config tree that carries only required conditions and has no children, so
 * a Visitor's walk ends at it. fromJson reads the name and the conditions from one object, and
 * toJson writes both back into one object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trigger of the config: a named flag that holds when its rules all hold.
 */
public class TriggerNode implements Node {
    private final String name;
    private final RequiredRules conditions;

    TriggerNode(String name, RequiredRules conditions) {
        this.name = name;
        this.conditions = conditions;
    }

    public static TriggerNode fromJson(JSONObject json, Environment env) throws JSONException {
        // getString throws when the name is missing, so a trigger is never built without a name.
        return new TriggerNode(json.getString(""), RequiredRules.fromJson(json, env));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", name);
        conditions.writeTo(json);
        return json;
    }

    public String getName() {
        return name;
    }

    public List<Condition> getConditions() {
        return conditions.getConditions();
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // A shared, immutable empty list, so nothing can be added as a child.
        return Collections.emptyList();
    }
}
