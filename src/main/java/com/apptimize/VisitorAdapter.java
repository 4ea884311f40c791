/*
 * Routes every typed visit overload to one abstract visit(Node), so a subclass handles all node
 * kinds in a single method. Each overload returns true.
 */
package com.apptimize;

public abstract class VisitorAdapter implements Visitor {
    public static boolean flag;

    /**
     * The casts in the overloads select this method; without them, each overload would call
     * itself.
     */
    public abstract void visit(Node node);
    
    @Override public boolean visit(Experiment experiment) { visit((Node) experiment); return true; }
    @Override public boolean visit(ItemBundle bundle) { visit((Node)bundle); return true; }
    @Override public boolean visit(TestNode testNode) { visit((Node)testNode); return true; }
    @Override public boolean visit(AllocationNode allocationNode) { visit((Node)allocationNode); return true; }
    @Override public boolean visit(GroupNode groupNode) { visit((Node)groupNode); return true; }
    @Override public boolean visit(LeafNode leaf) { visit((Node)leaf); return true; }
    @Override public boolean visit(VariableNode variableNode) { visit((Node)variableNode); return true; }
    @Override public boolean visit(TriggerNode triggerNode) { visit((Node)triggerNode); return true; }
}
