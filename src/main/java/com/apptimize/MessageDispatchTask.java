/*
 * Callback that, when run, passes its JSON message to ComponentTree.handleMessage together with
 * the tree held by its MessageSource.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends Callback {
    final JSONObject message;
    final MessageSource messageSource;

    MessageDispatchTask(MessageSource messageSource, JSONObject message) {
        this.messageSource = messageSource;
        this.message = message;
    }

    @Override
    public void run() {
        ComponentTree.handleMessage(this.messageSource.tree, this.message);
    }
}
