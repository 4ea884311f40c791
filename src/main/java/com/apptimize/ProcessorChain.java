package com.apptimize;

/**
 * Hands each node to two visitors in turn.
 */
class ProcessorChain implements Visitor {
    final Visitor first;
    final Visitor second;

    ProcessorChain(Visitor first, Visitor second) {
        this.first = first;
        this.second = second;
    }

    @Override public boolean visit(Experiment experiment) { return first.visit(experiment) | second.visit(experiment); }
    @Override public boolean visit(ItemBundle bundle) { return first.visit(bundle) | second.visit(bundle); }
    @Override public boolean visit(MapNode mapNode) { return first.visit(mapNode) | second.visit(mapNode); }
    @Override public boolean visit(ColorNode colorNode) { return first.visit(colorNode) | second.visit(colorNode); }
    @Override public boolean visit(GroupNode groupNode) { return first.visit(groupNode) | second.visit(groupNode); }
    @Override public boolean visit(LeafNode leaf) { return first.visit(leaf) | second.visit(leaf); }
    @Override public boolean visit(JsonNode jsonNode) { return first.visit(jsonNode) | second.visit(jsonNode); }
    @Override public boolean visit(FloatNode floatNode) { return first.visit(floatNode) | second.visit(floatNode); }
}
