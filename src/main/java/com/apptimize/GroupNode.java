/*
 * Immutable node of a config tree, parsed from JSON with the environment handed down to each leaf
 * value; toJson writes the same fields back and calls each leaf's toJson. It joins visitor walks
 * through accept and exposes its leaf values as its children, so a walker descends from this
 * variant into its values.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of one test, with the variant values below it.
 */
public class GroupNode implements Node {
    private final long id;
    private final long variantId;
    private final long experimentId;
    private final String name;
    private final String variantName;
    private final int phase;
    private final Long timestamp;
    /**
     * Copied into an unmodifiable list, so the caller's list can change without touching the node.
     */
    private final List<LeafNode> values;

    GroupNode(long id, long variantId, long experimentId, String name, String variantName,
              int phase, Long timestamp, List<LeafNode> values) {
        this.id = id;
        this.variantId = variantId;
        this.experimentId = experimentId;
        this.name = name;
        this.variantName = variantName;
        this.phase = phase;
        this.timestamp = timestamp;
        this.values = Collections.unmodifiableList(new ArrayList<LeafNode>(values));
    }

    public static GroupNode fromJson(JSONObject json, Environment env) throws JSONException {
        long id = json.getLong("");
        long variantId = json.getLong("");
        long experimentId = json.getLong("");
        String name = json.getString("");
        String variantName = json.getString("");
        // An absent phase defaults to -1, the value getPhase documents as no counters kept.
        int phase = json.optInt("", -1);
        // has is checked first because getLong throws on a missing key; an absent timestamp stays
        // null and toJson then leaves it out.
        Long timestamp = json.has("") ? Long.valueOf(json.getLong("")) : null;
        List<LeafNode> values = new ArrayList<LeafNode>();
        JSONArray valuesJson = json.optJSONArray("");
        // A missing values array gives a node with no children rather than an error.
        if (valuesJson != null) {
            for (int i = 0; i != valuesJson.length(); ++i) {
                values.add(LeafNode.fromJson(valuesJson.getJSONObject(i), env));
            }
        }
        return new GroupNode(id, variantId, experimentId, name, variantName, phase, timestamp, values);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", id);
        json.put("", variantId);
        json.put("", experimentId);
        json.put("", name);
        json.put("", variantName);
        // Phase is written even when it is -1, so a round trip through fromJson restores the same
        // value.
        json.put("", phase);
        if (timestamp != null) {
            json.put("", timestamp.longValue());
        }
        JSONArray valuesJson = new JSONArray();
        for (LeafNode value : values) {
            valuesJson.put(value.toJson());
        }
        json.put("", valuesJson);
        return json;
    }

    public long getId() {
        return id;
    }

    public long getVariantId() {
        return variantId;
    }

    public long getExperimentId() {
        return experimentId;
    }

    public String getName() {
        return name;
    }

    public String getVariantName() {
        return variantName;
    }

    /**
     * The phase of the test; -1 means the per-user counters are not kept.
     */
    public int getPhase() {
        return phase;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Returns whatever the visitor returns, e.g. a Filter's matches result for this node.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // Widens List<LeafNode> to List<Node> through a read-only view, which is sound because
        // nothing can be added through it.
        return Collections.<Node>unmodifiableList(values);
    }
}
