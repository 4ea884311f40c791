/*
 * A NodeWalker that hands every node it reaches to the KeyCollector, whose result decides whether
 * the walk goes on to the node's children.
 */
package com.apptimize;

/**
 * Walks a config, collecting the keys of the rules of every node reached.
 */
class KeyCollectingWalker extends NodeWalker {
    final KeyCollector collector;

    KeyCollectingWalker(KeyCollector collector) {
        this.collector = collector;
    }

    @Override
    protected boolean handle(Node node) {
        return collector.collect(node);
    }
}
