/*
 * Builds a JSON object of two counts for a view: its number of direct children, and the size of
 * the set that its binding fills with descendants.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * How many children a view has, and how many of them are bound.
 */
class ChildJson extends JSONObject {
    ChildJson(ViewBinding binding, View view) {
        super(describe(binding, view));
    }

    private static Map<String, Object> describe(ViewBinding binding, View view) {
        Map<String, Object> children = new HashMap<>();
        // A view that is not a ViewGroup reports 0 children.
        children.put("count", view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0);
        Set<Binding> bound = new java.util.HashSet<>();
        binding.collectDescendants(bound);
        children.put("bound", bound.size());
        return children;
    }
}
