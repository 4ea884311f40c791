/*
 * A list of components tied to its owning ComponentTree, starting with the root component as its
 * first element.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList2 extends ArrayList<Component> {
    final Component rootComponent;
    final ComponentTree owner;

    ComponentList2(ComponentTree componentTree, Component component) {
        super();
        this.owner = componentTree;
        this.rootComponent = component;
        this.add(this.rootComponent);
    }
}
