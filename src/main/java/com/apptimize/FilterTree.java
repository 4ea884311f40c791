/*
 * Reads and writes a recursive JSON tree: fromJson builds all children before deciding the node's
 * own type, and toJson serialises each child in list order. Children are copied into an
 * unmodifiable list, so a built tree cannot change.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of a version-3 filter tree; a node that names experiments is a FilterGroup.
 */
public class FilterTree {
    private final List<FilterTree> children;

    FilterTree(List<FilterTree> children) {
        this.children = Collections.unmodifiableList(new ArrayList<FilterTree>(children));
    }

    /**
     * Recursion follows the JSON nesting, one stack frame per level; a missing child array gives a
     * node with no children.
     */
    static FilterTree fromJson(JSONObject json) throws JSONException {
        List<FilterTree> children = new ArrayList<FilterTree>();
        JSONArray childrenJson = json.optJSONArray("");
        if (childrenJson != null) {
            for (int i = 0; i != childrenJson.length(); ++i) {
                children.add(fromJson(childrenJson.getJSONObject(i)));
            }
        }
        JSONArray experimentsJson = json.optJSONArray("");
        // A missing array yields a plain FilterTree; a present one, even empty, yields a
        // FilterGroup.
        if (experimentsJson == null) {
            return new FilterTree(children);
        }
        List<ExperimentWrapper> experiments = new ArrayList<ExperimentWrapper>();
        for (int i = 0; i != experimentsJson.length(); ++i) {
            experiments.add(ExperimentWrapper.fromJson(experimentsJson.getJSONObject(i)));
        }
        return new FilterGroup(children, experiments);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray childrenJson = new JSONArray();
        for (FilterTree child : children) {
            childrenJson.put(child.toJson());
        }
        json.put("", childrenJson);
        return json;
    }
}
