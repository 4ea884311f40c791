/*
 * Owns at most one ChannelConnection at a time, guarded by this object's lock. connect starts it
 * on a daemon thread, disconnect closes and drops it, and send writes through whichever connection
 * is current. restart only disconnects; a later connect opens a new channel.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The live dashboard channel: a ChannelConnection to the endpoint, run by a ConnectionTask on its own thread,
 * carrying one JSON message a line each way. Without an endpoint there is no channel.
 */
class EventTransport {
    private static final String TAG = EventTransport.class.getSimpleName();

    private final String endpoint;
    private final ConnectionInfo connectionInfo;
    private final TransportListener listener;
    private final Environment environment;
    private ChannelConnection request;

    EventTransport(String endpoint, ConnectionInfo connectionInfo, TransportListener listener, Environment environment) {
        this.endpoint = endpoint;
        this.connectionInfo = connectionInfo;
        this.listener = listener;
        this.environment = environment;
    }

    synchronized void connect() {
        // A connect call while a connection exists, or without an endpoint, does nothing.
        if (request != null || endpoint == null) {
            return;
        }
        final ChannelConnection current = new ChannelConnection(endpoint, connectionInfo, listener);
        request = current;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                new ConnectionTask(current).run();
                // Clears the field only if it still holds this connection. A newer connection
                // started after a disconnect is therefore not dropped when the old task ends.
                synchronized (EventTransport.this) {
                    if (request == current) {
                        request = null;
                    }
                }
            }
        }, TAG);
        // A daemon thread, so the connection never keeps the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void restart() {
        disconnect();
    }

    synchronized void disconnect() {
        if (request != null) {
            request.close();
            request = null;
        }
    }

    synchronized boolean isConnected() {
        return request != null && request.isConnected();
    }

    String getStatusText() {
        ChannelConnection current = request;
        return current != null ? current.statusText : "";
    }

    void send(JSONObject message) {
        ChannelConnection current;
        // The reference is taken under the lock, but send runs outside it, so a slow send doesn't
        // block connect or disconnect.
        synchronized (this) {
            current = request;
        }
        // With no connection, or when send reports failure, the message is only written to the
        // debug log.
        if (current == null || !current.send(message)) {
            Logger.debug(TAG, String.valueOf(message));
        }
    }
}
