package com.apptimize;

public class DefaultVisitor implements Visitor {
    @Override
    public boolean visit(final Experiment experiment) { return false; }
    @Override
    public boolean visit(final ItemBundle simpleCase) { return false; }
    @Override
    public boolean visit(final MapNode mapNode) { return false; }
    @Override
    public boolean visit(final ColorNode colorNode) { return false; }
    @Override
    public boolean visit(final GroupNode expectedCase) { return false; }
    @Override
    public boolean visit(final LeafNode binaryExpression) { return false; }
    @Override
    public boolean visit(final JsonNode jsonValue) { return false; }
    @Override
    public boolean visit(final FloatNode floatNode) { return false; }
}
