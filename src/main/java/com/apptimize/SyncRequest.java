/*
 * Builds the upload request from the settings' upload URL, with the track id as its debug path and
 * the data as its body.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The upload of a user's data to the upload URL; the answer is read and dropped, the caller keeps
 * the connection (see ConnectionCapture).
 */
class SyncRequest extends RequestSpec<HttpURLConnection> {
    final ConfigFetcher fetcher;

    SyncRequest(ConfigFetcher fetcher, String trackId, String data) {
        this.fetcher = fetcher;
        this.url = fetcher.settings.getUploadUrl();
        this.debugPath = trackId;
        // The body is the data's UTF-8 bytes, read from memory.
        this.body = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    HttpURLConnection parse(InputStream in) throws IOException {
        // The response is read to the end and dropped; returning null leaves the caller to keep
        // the connection itself.
        IoUtil.readAll(in);
        return null;
    }
}
