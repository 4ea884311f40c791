/*
 * Opens a plain TCP socket to the endpoint's host and port, checks the server's first line as a
 * status line, then reads newline-delimited JSON objects and hands each one to the listener until
 * the stream ends. connect() blocks the calling thread for the whole session, while send() and
 * isConnected() may be called from other threads; all of them meet on socket and writer under this
 * object's lock. Every session ends in close(), which clears both fields, so afterwards
 * isConnected is false and send returns false.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A live connection to the server: a socket on which the server first answers with a status
 * line, then sends one JSON message a line. connect() runs the connection until it ends (run it
 * through a ConnectionTask, which hands its errors to the listener).
 */
class ChannelConnection {
    static final String logTag = ChannelConnection.class.getSimpleName();

    final String endpoint;
    final ConnectionInfo connectionInfo;
    final TransportListener listener;
    private Socket socket;
    private FrameWriter writer;
    /**
     * Set as soon as the status line is read, so the server's answer is known even when connect
     * then throws; volatile so a reader on another thread sees the latest value.
     */
    volatile String statusText = "";

    ChannelConnection(String endpoint, ConnectionInfo connectionInfo, TransportListener listener) {
        this.endpoint = endpoint;
        this.connectionInfo = connectionInfo;
        this.listener = listener;
    }

    void connect() throws Exception {
        URI uri = new URI(endpoint);
        // The socket is published before connecting so that a close() from another thread can
        // close it and break off a connect or read that is still blocked.
        Socket current = new Socket();
        synchronized (this) {
            socket = current;
        }
        try {
            // A timeout of 0 means no timeout, and it is used when no ConnectionInfo was given.
            current.connect(new InetSocketAddress(uri.getHost(), uri.getPort()),
                    connectionInfo != null ? connectionInfo.connectTimeoutMillis : 0);
            synchronized (this) {
                writer = new FrameWriter(current, AsyncExecutors.executor, null);
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8));
            StatusLine status = StatusLine.parse(reader.readLine());
            if (status == null) {
                throw new EOFException();
            }
            statusText = status.statusCode + " " + status.reasonPhrase;
            // Accepts any 2xx code plus 101: for example 204 passes because 204 / 100 is 2, 101
            // passes explicitly, and 404 throws with the code and reason phrase.
            if (status.statusCode / 100 != 2 && status.statusCode != 101) {
                throw new ProtocolException(status.statusCode + " " + status.reasonPhrase);
            }
            listener.onOpen();
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    listener.onMessage(new JSONObject(line));
                } catch (JSONException e) {
                    Logger.warn(logTag, line, e);
                }
            }
            // A stream that ends is reported as an EOFException, so connect never returns
            // normally.
            throw new EOFException();
        } finally {
            close();
        }
    }

    synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /** Queues one message line on the connection's FrameWriter; false when there is no open connection. */
    boolean send(JSONObject message) {
        FrameWriter current;
        synchronized (this) {
            // The writer is read under the lock together with the connected check, then used
            // outside it, so the lock is not held while writing.
            current = isConnected() ? writer : null;
        }
        if (current == null) {
            return false;
        }
        current.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        return true;
    }

    synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.debug(logTag, String.valueOf(e.getMessage()));
            }
            socket = null;
            writer = null;
        }
    }
}
