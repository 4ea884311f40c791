package com.apptimize;

/**
 * The values are simply GroupNode type, so the transform is simply an identity function.
 */
class IdentityStack extends ScopedValueStack<GroupNode, GroupNode> {
    public IdentityStack() {
        super(GroupNode.class, null);
    }

    @Override
    protected GroupNode transform(GroupNode groupNode) {
        return groupNode;
    }
}
