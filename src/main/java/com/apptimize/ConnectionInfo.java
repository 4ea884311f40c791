/*
 * Holds only the connect timeout, in milliseconds, which ChannelConnection passes to
 * Socket.connect.
 */
package com.apptimize;

/**
 * Settings of the live dashboard connection.
 */
public class ConnectionInfo {
    final int connectTimeoutMillis;

    public ConnectionInfo(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }
}
