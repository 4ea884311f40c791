/*
 * Implements MessageHandlerBase with a lazily created Messenger, while value handling, cache
 * updates and broadcasts do nothing.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class MessengerHandler extends MessageHandlerBase {
    private Messenger messenger = null;

    public MessengerHandler() {
    }

    @Override
    public Messenger getMessenger() {
        // new Handler() binds to the calling thread's Looper, so the thread of the first call
        // decides where messages go.
        if (this.messenger == null)
            this.messenger = new Messenger(new Handler());

        return this.messenger;
    }

    @Override
    public void broadcastValue(String s, long t) {}

    @Override
    public void handleValue(Message m) {}

    @Override
    public void handleCacheUpdate(Message m) {}

    // single process: no other process to replay the call on
    @Override
    public void broadcast(String channel, String method, long expectedResult, Object[] args) {}


}
