/*
 * A Component list whose only initial element is the given root, also holding the ComponentTree
 * passed in.
 */
package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<Component> {
    final Component rootComponent;
    final ComponentTree componentTree;

    RootComponentList(ComponentTree componentTree, Component rootComponent) {
        this.componentTree = componentTree;
        this.rootComponent = rootComponent;
        add(this.rootComponent);
    }
}
