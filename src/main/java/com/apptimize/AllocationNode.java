/*
 * Holds one allocation's value ranges and the group nodes below it; it is read from and written to
 * JSON and walked by visitors. fromJson reads the ranges, which must be present, then the groups,
 * which may be absent, and builds the node. Both lists are copied into unmodifiable lists, so
 * later changes to the caller's lists never reach the node. accept passes the node to the
 * visitor's overload for this type, and getChildren returns the groups as the node's children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An allocation node: the bucket ranges that lead to the variants below it.
 */
public class AllocationNode implements Node {
    private final Allocation allocation;
    private final List<GroupNode> groups;

    AllocationNode(Allocation allocation, List<GroupNode> groups) {
        this.allocation = allocation;
        this.groups = Collections.unmodifiableList(new ArrayList<GroupNode>(groups));
    }

    public static AllocationNode fromJson(JSONObject json, Environment env) throws JSONException {
        List<ValueRange> ranges = new ArrayList<ValueRange>();
        // getJSONArray throws JSONException when the array is missing, so a node without ranges
        // fails to parse, and any element that is not an object throws as well.
        JSONArray rangesJson = json.getJSONArray("");
        for (int i = 0; i != rangesJson.length(); ++i) {
            ranges.add(ValueRange.fromJson(rangesJson.getJSONObject(i)));
        }
        List<GroupNode> groups = new ArrayList<GroupNode>();
        JSONArray groupsJson = json.optJSONArray("");
        if (groupsJson != null) {
            for (int i = 0; i != groupsJson.length(); ++i) {
                groups.add(GroupNode.fromJson(groupsJson.getJSONObject(i), env));
            }
        }
        return new AllocationNode(new Allocation(ranges), groups);
    }

    /**
     * Each range and group serializes itself, and a JSONException from any of them propagates to
     * the caller.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray ranges = new JSONArray();
        for (ValueRange range : allocation.getRanges()) {
            ranges.put(range.toJson());
        }
        json.put("", ranges);
        JSONArray groupsJson = new JSONArray();
        for (GroupNode group : groups) {
            groupsJson.put(group.toJson());
        }
        json.put("", groupsJson);
        return json;
    }

    public Allocation getAllocation() {
        return allocation;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // The cast widens List<GroupNode> to List<Node> without copying, over a list that is
        // already unmodifiable.
        return Collections.<Node>unmodifiableList(groups);
    }

    /**
     * The ranges of an allocation.
     */
    public static class Allocation {
        private final List<ValueRange> ranges;

        /**
         * The list is copied, so the caller can reuse or change its own list afterwards.
         */
        Allocation(List<ValueRange> ranges) {
            this.ranges = Collections.unmodifiableList(new ArrayList<ValueRange>(ranges));
        }

        public List<ValueRange> getRanges() {
            return ranges;
        }
    }
}
