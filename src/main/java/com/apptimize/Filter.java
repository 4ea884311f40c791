package com.apptimize;

/**
 * A visitor that answers every node type with the same test.
 */
public abstract class Filter implements Visitor {
    public abstract boolean matches(Node node);

    @Override public boolean visit(Experiment experiment) { return matches(experiment); }
    @Override public boolean visit(ItemBundle bundle) { return matches(bundle); }
    @Override public boolean visit(MapNode mapNode) { return matches(mapNode); }
    @Override public boolean visit(ColorNode colorNode) { return matches(colorNode); }
    @Override public boolean visit(GroupNode groupNode) { return matches(groupNode); }
    @Override public boolean visit(LeafNode leaf) { return matches(leaf); }
    @Override public boolean visit(JsonNode jsonNode) { return matches(jsonNode); }
    @Override public boolean visit(FloatNode floatNode) { return matches(floatNode); }
}
