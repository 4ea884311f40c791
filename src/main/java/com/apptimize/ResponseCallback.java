/*
 * Reports the single outcome of a fetch; onSuccess also receives the connection, so its headers
 * can be read.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/**
 * The outcome of a ConfigFetcher request.
 */
public interface ResponseCallback<T> {
    /** The request was not made (no network). */
    void onSkipped();

    /** The server answered 304: what the caller has is current. */
    void onNotModified();

    void onSuccess(T value, HttpURLConnection connection);

    void onFailure();
}
