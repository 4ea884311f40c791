/*
 * Matches a node when a direct child accepts the target visitor, trying children in order and
 * stopping at the first that does.
 */
package com.apptimize;

public class ChildMatcher extends Filter  {
    private final Visitor target;

    public ChildMatcher(Visitor target) {
        this.target = target;
    }

    @Override
    public boolean matches(Node node) {
        boolean singlePass = LoopControl.singlePass;
        for (Node child : node.getChildren()) {
            if (child.accept(target)) {
                return true;
            }
            // With singlePass set, only the first child is tried.
            if (singlePass) {
                break;
            }
        }
        return false;
    }

}
