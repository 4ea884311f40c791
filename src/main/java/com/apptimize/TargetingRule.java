/*
 * Holds one targeting rule as a root FilterTree plus further trees; fromJson and toJson convert it
 * to and from JSON. The tree list is copied and wrapped as unmodifiable, so the rule cannot change
 * after construction.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user rule of a version-3 config: a root filter tree and further filter trees.
 */
public class TargetingRule {
    private final FilterTree rootFilter;
    private final List<FilterTree> filterTrees;

    TargetingRule(FilterTree rootFilter, List<FilterTree> filterTrees) {
        this.rootFilter = rootFilter;
        // Because the list is copied first, later changes to the caller's list do not reach the
        // rule.
        this.filterTrees = Collections.unmodifiableList(new ArrayList<FilterTree>(filterTrees));
    }

    public static TargetingRule fromJson(JSONObject json, Environment env) throws JSONException {
        FilterTree rootFilter = FilterTree.fromJson(json.getJSONObject(""));
        List<FilterTree> filterTrees = new ArrayList<FilterTree>();
        // The tree array is optional and gives an empty list when absent, while a missing root
        // object makes getJSONObject throw.
        JSONArray treesJson = json.optJSONArray("");
        if (treesJson != null) {
            for (int i = 0; i != treesJson.length(); ++i) {
                filterTrees.add(FilterTree.fromJson(treesJson.getJSONObject(i)));
            }
        }
        return new TargetingRule(rootFilter, filterTrees);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", rootFilter.toJson());
        JSONArray treesJson = new JSONArray();
        for (FilterTree tree : filterTrees) {
            treesJson.put(tree.toJson());
        }
        json.put("", treesJson);
        return json;
    }

    public FilterTree getRootFilter() {
        return rootFilter;
    }

    public List<FilterTree> getFilterTrees() {
        return filterTrees;
    }
}
