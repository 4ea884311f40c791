package com.apptimize;

public abstract class VisitorAdapter implements Visitor {
    public static boolean flag;

    public abstract void visit(Node node);
    
    @Override public boolean visit(Experiment experiment) { visit((Node) experiment); return true; }
    @Override public boolean visit(ItemBundle bundle) { visit((Node)bundle); return true; }
    @Override public boolean visit(MapNode mapNode) { visit((Node)mapNode); return true; }
    @Override public boolean visit(ColorNode colorNode) { visit((Node)colorNode); return true; }
    @Override public boolean visit(GroupNode groupNode) { visit((Node)groupNode); return true; }
    @Override public boolean visit(LeafNode leaf) { visit((Node)leaf); return true; }
    @Override public boolean visit(JsonNode jsonNode) { visit((Node)jsonNode); return true; }
    @Override public boolean visit(FloatNode floatNode) { visit((Node)floatNode); return true; }
}
