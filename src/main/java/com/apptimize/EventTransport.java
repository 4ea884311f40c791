package com.apptimize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live dashboard channel: a socket to the endpoint carrying one JSON message a line each way. Connecting
 * runs on its own thread; each message read goes to the listener, and a failure ends the connection.
 */
class EventTransport {
    private static final String TAG = EventTransport.class.getSimpleName();

    private final String endpoint;
    private final ConnectionInfo connectionInfo;
    private final TransportListener listener;
    private final Environment environment;
    private Socket socket;
    private Thread thread;
    private volatile String statusText = "";

    EventTransport(String endpoint, ConnectionInfo connectionInfo, TransportListener listener, Environment environment) {
        this.endpoint = endpoint;
        this.connectionInfo = connectionInfo;
        this.listener = listener;
        this.environment = environment;
    }

    synchronized void connect() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void restart() {
        disconnect();
    }

    synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.debug(TAG, String.valueOf(e.getMessage()), e);
            }
            socket = null;
        }
        thread = null;
    }

    synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    String getStatusText() {
        return statusText;
    }

    void send(JSONObject message) {
        Socket current;
        synchronized (this) {
            current = isConnected() ? socket : null;
        }
        if (current == null) {
            Logger.debug(TAG, String.valueOf(message));
            return;
        }
        try {
            OutputStream out = current.getOutputStream();
            synchronized (out) {
                out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            fail(current, e);
        }
    }

    private void runConnection() {
        Socket current = new Socket();
        try {
            URI uri = new URI(endpoint);
            current.connect(new InetSocketAddress(uri.getHost(), uri.getPort()),
                    connectionInfo != null ? connectionInfo.connectTimeoutMillis : 0);
            synchronized (this) {
                if (thread != Thread.currentThread()) {
                    current.close();
                    return;
                }
                socket = current;
            }
            statusText = "";
            listener.onOpen();
            BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    listener.onMessage(new JSONObject(line));
                } catch (JSONException e) {
                    Logger.warn(TAG, line, e);
                }
            }
            fail(current, null);
        } catch (Exception e) {
            fail(current, e);
        }
    }

    private void fail(Socket current, Exception e) {
        synchronized (this) {
            if (socket == current || socket == null) {
                socket = null;
                thread = null;
            }
        }
        try {
            current.close();
        } catch (IOException ignored) {
            // Already closed
        }
        if (e instanceof IOException) {
            statusText = String.valueOf(e.getMessage());
            listener.onFailure(0, statusText);
        } else if (e != null) {
            statusText = String.valueOf(e.getMessage());
            listener.onException(e);
        }
    }
}
