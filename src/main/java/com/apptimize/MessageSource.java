/*
 * onMessage only queues a MessageDispatchTask on the tree's executor and returns at once. Handling
 * therefore runs on that executor's thread, in the order the executor provides.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Takes the dashboard's preview commands and hands each to the component tree, in order, off the caller's thread.
 */
class MessageSource {
    final ComponentTree tree;

    MessageSource(ComponentTree tree) {
        this.tree = tree;
    }

    void onMessage(JSONObject message) {
        tree.executor.execute(new MessageDispatchTask(this, message));
    }
}
