package com.apptimize;

public class DefaultVisitor implements Visitor {
    @Override
    public boolean accept(final Experiment experiment) { return false; }
    @Override
    public boolean accept(final ItemBundle simpleCase) { return false; }
    @Override
    public boolean accept(final MapNode mapNode) { return false; }
    @Override
    public boolean accept(final ColorNode colorNode) { return false; }
    @Override
    public boolean accept(final GroupNode expectedCase) { return false; }
    @Override
    public boolean accept(final Constants2 binaryExpression) { return false; }
    @Override
    public boolean accept(final JsonNode jsonValue) { return false; }
    @Override
    public boolean accept(final FloatNode floatNode) { return false; }
}
