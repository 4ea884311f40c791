/*
 * A leaf of the config tree holding one Dependency with the rules that decide when it is needed:
 * requirements that must all hold, and overrides checked separately. fromJson reads both rule sets
 * and the dependency object from one JSON object, and toJson writes them back the same way.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable node of the config: a dependency that is needed when one of its overrides
 * holds, or when all of its requirements hold.
 */
public class VariableNode implements Node {
    private final RequiredRules requirements;
    private final ExclusionRules overrides;
    private final Dependency dependency;

    VariableNode(RequiredRules requirements, ExclusionRules overrides, Dependency dependency) {
        this.requirements = requirements;
        this.overrides = overrides;
        this.dependency = dependency;
    }

    public static VariableNode fromJson(JSONObject json, Environment env) throws JSONException {
        RequiredRules requirements = RequiredRules.fromJson(json, env);
        ExclusionRules overrides = ExclusionRules.fromJson(json, env);
        // The single dependency object is wrapped in a one-element array because
        // Dependency.fromJson takes an array and returns a list; get(0) takes its one result.
        JSONArray dependencyJson = new JSONArray().put(json.getJSONObject(""));
        return new VariableNode(requirements, overrides, Dependency.fromJson(dependencyJson).get(0));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        requirements.writeTo(json);
        overrides.writeTo(json);
        json.put("", dependency.toJson());
        return json;
    }

    public List<Condition> getOverrides() {
        return overrides.getConditions();
    }

    public List<Condition> getRequirements() {
        return requirements.getConditions();
    }

    public Dependency getDependency() {
        return dependency;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // A shared, immutable empty list, so this node has no children for a Visitor.
        return Collections.emptyList();
    }
}
