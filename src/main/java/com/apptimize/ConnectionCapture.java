/*
 * A ResponseCallback for uploads that writes into an AtomicReference owned by the caller; only
 * onSuccess touches it, and the other outcomes just log.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the connection of a successful upload; it stays empty on any other outcome.
 */
class ConnectionCapture implements ResponseCallback<HttpURLConnection> {
    final ConfigFetcher fetcher;
    /**
     * Shared with the caller, which reads it afterwards; it keeps whatever it held before when the
     * outcome is not a success.
     */
    final AtomicReference<HttpURLConnection> ref;

    ConnectionCapture(ConfigFetcher fetcher, AtomicReference<HttpURLConnection> ref) {
        this.fetcher = fetcher;
        this.ref = ref;
    }

    @Override
    public void onSkipped() {
        Logger.debug(ConfigFetcher.logTag, "upload skipped");
    }

    @Override
    public void onNotModified() {
        Logger.debug(ConfigFetcher.logTag, "upload not modified");
    }

    @Override
    public void onSuccess(HttpURLConnection value, HttpURLConnection connection) {
        // Stores the second argument, the connection, and ignores value.
        ref.set(connection);
    }

    @Override
    public void onFailure() {
        Logger.debug(ConfigFetcher.logTag, "upload failed");
    }
}
