/*
 * Nodes accept a Visitor for double dispatch and expose their children so that a walker can
 * descend the tree.
 */
package com.apptimize;

import java.util.List;

/**
 * A node of the experiment config tree.
 */
public interface Node {
    boolean accept(Visitor visitor);

    List<Node> getChildren();
}
