/*
 * Immutable pair of a key-set URL and the KeyRegistry that receives its download outcome.
 */
package com.apptimize;

/**
 * One key-set download: its URL and the registry that takes the result.
 */
class KeySetRequest {
    final String url;
    final KeyRegistry callback;

    KeySetRequest(String url, KeyRegistry callback) {
        this.url = url;
        this.callback = callback;
    }
}
