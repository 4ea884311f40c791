/*
 * Implementations are reached through MessengerService, which hands the binder of getMessenger to
 * other processes. handleValue and handleCacheUpdate consume incoming Messages, while
 * broadcastValue and broadcast push local changes out. Each outgoing change carries a long
 * expected checksum alongside it.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * Carries the changes of the mirrored stores between the app's processes: the Messenger other
 * processes talk to, the handling of received values and cached bundles, and the sending of a
 * method call or a checksum to the other processes.
 */
public abstract class MessageHandlerBase {
    public abstract Messenger getMessenger();

    public abstract void handleValue(Message msg);

    public abstract void handleCacheUpdate(Message msg);

    public abstract void broadcastValue(String key, long expectedResult);

    /** Sends a method call of the channel (name, checksum after it, arguments) to the other processes. */
    public abstract void broadcast(String channel, String method, long expectedResult, Object[] args);
}
