/*
 * A test in the config tree. Its required and excluded conditions serve as its targeting, and its
 * allocations are the child nodes a Visitor walks. fromJson reads both rule sets and the
 * allocation array from one object, and toJson writes them back into one object. The allocation
 * list is copied and frozen at construction.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test of the config: its targeting rules and the allocations below it.
 */
public class TestNode implements Node, TargetProvider {
    private final RequiredRules conditions;
    private final ExclusionRules excluded;
    private final List<AllocationNode> allocations;

    TestNode(RequiredRules conditions, ExclusionRules excluded, List<AllocationNode> allocations) {
        this.conditions = conditions;
        this.excluded = excluded;
        this.allocations = Collections.unmodifiableList(new ArrayList<AllocationNode>(allocations));
    }

    public static TestNode fromJson(JSONObject json, Environment env) throws JSONException {
        RequiredRules conditions = RequiredRules.fromJson(json, env);
        ExclusionRules excluded = ExclusionRules.fromJson(json, env);
        List<AllocationNode> allocations = new ArrayList<AllocationNode>();
        JSONArray allocationsJson = json.optJSONArray("");
        // A missing allocation array gives a test with no children, while an entry that is not an
        // object makes getJSONObject throw.
        if (allocationsJson != null) {
            for (int i = 0; i != allocationsJson.length(); ++i) {
                allocations.add(AllocationNode.fromJson(allocationsJson.getJSONObject(i), env));
            }
        }
        return new TestNode(conditions, excluded, allocations);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        conditions.writeTo(json);
        excluded.writeTo(json);
        JSONArray allocationsJson = new JSONArray();
        for (AllocationNode allocation : allocations) {
            allocationsJson.put(allocation.toJson());
        }
        json.put("", allocationsJson);
        return json;
    }

    @Override
    public List<Condition> getIncluded() {
        return conditions.getConditions();
    }

    @Override
    public List<Condition> getExcluded() {
        return excluded.getConditions();
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Double dispatch: the visitor's TestNode overload handles this node, and its boolean
        // result is returned unchanged.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // The wrap presents the allocations as a List of Node, and that view stays unmodifiable
        // under the wider type.
        return Collections.<Node>unmodifiableList(allocations);
    }
}
