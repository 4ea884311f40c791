/*
 * Base of the config tree's leaf nodes: each holds a required and an exclusion rule set and
 * exposes their conditions as its included and excluded targets. fromJson reads both rule sets,
 * then picks the subclass by the type string and falls back to ErrorVariant for any other type.
 * toJson writes the type, both rule sets and then the subclass fields through writeJson. Leaves
 * have no children, and accept hands the node to the visitor.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A leaf of the config tree: a typed value with its own targeting rules.
 */
public abstract class LeafNode implements Node, TargetProvider {
    static final String TAG = LeafNode.class.getSimpleName();
    public static int passMode;
    public static int flag;

    private final RequiredRules conditions;
    private final ExclusionRules excluded;

    protected LeafNode(RequiredRules conditions, ExclusionRules excluded) {
        this.conditions = conditions;
        this.excluded = excluded;
    }

    public abstract String getType();

    protected abstract void writeJson(JSONObject json) throws JSONException;

    /**
     * Reads a leaf: the type picks the class, an unknown type gives an ErrorVariant.
     */
    public static LeafNode fromJson(JSONObject json, Environment env) throws JSONException {
        // The rule sets are parsed before the type is checked, so a malformed rule throws
        // JSONException even for an unknown type.
        String type = json.getString("");
        RequiredRules conditions = RequiredRules.fromJson(json, env);
        ExclusionRules excluded = ExclusionRules.fromJson(json, env);
        if (type.equals(MapVariant.TYPE)) {
            return MapVariant.fromJson(json, conditions, excluded);
        }
        if (type.equals(TestDefinition.TYPE)) {
            return new TestDefinition(json.getString(""), json.getString(""), json.optBoolean(""), conditions, excluded);
        }
        if (type.equals(GroupedItem.TYPE)) {
            return GroupedItem.fromJson(json, conditions, excluded);
        }
        // An unknown type does not throw; the raw JSON is kept in an ErrorVariant.
        return new ErrorVariant(json);
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("", getType());
            conditions.writeTo(json);
            excluded.writeTo(json);
            writeJson(json);
            return json;
        } catch (JSONException e) {
            // A JSONException from any writer escapes unchecked, so toJson declares no checked
            // exception.
            throw sneakyThrow(e);
        }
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
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
