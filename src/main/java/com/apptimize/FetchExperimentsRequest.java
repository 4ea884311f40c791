/*
 * Builds a request for a JSON object from a URL. It carries the stored last-verify date for that
 * URL and, when user data is given, a UTF-8 body; a successful parse writes a new date back to the
 * fetcher's settings.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The download of the experiments as a JSON object, sending the user's data along when given.
 */
class FetchExperimentsRequest extends RequestSpec<JSONObject> {
    final ConfigFetcher fetcher;

    FetchExperimentsRequest(ConfigFetcher fetcher, String url, String userData) {
        this.fetcher = fetcher;
        this.url = url;
        this.debugPath = url;
        this.lastVerifyDate = fetcher.settings.getLastVerifyDate(url);
        if (userData != null) {
            this.body = new ByteArrayInputStream(userData.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    JSONObject parse(InputStream in) {
        JSONObject json = fetcher.parseJsonStream(in);
        // Only a non-null parse marks the URL verified; a failed parse leaves the old date in
        // place.
        if (json != null) {
            fetcher.settings.markVerified(url);
        }
        return json;
    }
}
