/*
 * A component list that starts with its root at index 0 and keeps references to that root and its
 * tree.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<Component> {

    final Component rootComponent;
    final ComponentTree componentTree;

    ComponentList(ComponentTree componentTree, Component rootComponent) {
        super();
        this.componentTree = componentTree;
        this.rootComponent = rootComponent;
        this.add(rootComponent);
    }
}
