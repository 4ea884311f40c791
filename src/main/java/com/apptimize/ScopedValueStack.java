package com.apptimize;

import java.util.Stack;

/**
 * The ScopedValueStack keeps a stack of scoped values while a tree of nodes is walked.
 *
 * The abstract class here is parametrized by two types:
 *
 *   (i) type V which represents the node type that opens a new scope, and
 *
 *   (ii) type S representing the scoped value stored on the stack for such a node so
 *   that descendents of the node may access the S-typed datum when running the
 *   transform function.
 *
 * Nodes of any other type leave the stack unchanged.
 *
 * @param <V> value type to transform
 * @param <S> output/stack typed value for current environment
 */
public abstract class ScopedValueStack<V, S> {
    public static boolean controlFlag;

    private Class<V> valueType;
    private Stack<S> stack = new Stack<>();

    /**
     * subclass to override transform; the result is pushed for the entered node
     *
     * @param value node of type V being entered
     * @return value for the node's scope
     */
    protected abstract S transform(V value);

    /**
     * @param clazz sentinel class type
     * @param init value on the stack when no V-typed objects are found above this node
     */
    public ScopedValueStack(Class<V> clazz, S init) {
        this.valueType = clazz;
        this.stack.push(init);
    }

    /**
     * generic enter method; it only has an effect when `node` is a type V
     * instance, in which case the transformed value is pushed on the stack
     *
     * @param node generic object being entered
     */
    public void enter(Node node) {
        if (valueType.isInstance(node)) {
            stack.push(transform(valueType.cast(node)));
        }
    }

    /**
     * @return current top of stack
     */
    public S current() {
        return stack.peek();
    }

    /**
     * simply pop the stack; if `node` returns false `isInstance`,
     * this function does nothing.
     *
     * @param node used to determine if we can pop
     */
    public void exit(Node node) {
        if (valueType.isInstance(node)) {
            stack.pop();
        }
    }
}
