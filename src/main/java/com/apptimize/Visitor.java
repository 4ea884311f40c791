package com.apptimize;

/**
 * Visits the nodes of the experiment config tree; returning true stops a search.
 */
public interface Visitor {
    boolean visit(Experiment experiment);

    boolean visit(ItemBundle bundle);

    boolean visit(MapNode mapNode);

    boolean visit(ColorNode colorNode);

    boolean visit(GroupNode groupNode);

    boolean visit(LeafNode leaf);

    boolean visit(JsonNode jsonNode);

    boolean visit(FloatNode floatNode);
}
