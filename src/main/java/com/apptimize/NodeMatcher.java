/*
 * Pairs a main visitor with a fallback that tries children against this matcher.
 */
package com.apptimize;

public class NodeMatcher extends PairMatcher {
    public NodeMatcher(Visitor main) {
        super(main, null);
        this.fallback = new ChildMatcher(this);
    }
}
