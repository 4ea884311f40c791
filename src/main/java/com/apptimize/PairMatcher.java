/*
 * Matches a node that accepts the main visitor, trying the fallback visitor only when main
 * declines.
 */
package com.apptimize;

public class PairMatcher extends Filter {
    protected Visitor main;
    protected Visitor fallback;

    public PairMatcher(Visitor main, Visitor fallback) {
        this.main = main;
        this.fallback = fallback;
    }

    @Override
    public boolean matches(Node node) {
        if (node.accept(main)) {
            return true;
        }
        return node.accept(fallback);
    }
}
