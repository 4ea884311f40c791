/*
 * Fetches a URL whose answer is a JSON array of strings and turns it into a set, marking the URL
 * verified only after every element was read.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The download of a key set: a JSON array of strings.
 */
class FetchKeysRequest extends RequestSpec<Set<String>> {
    final ConfigFetcher fetcher;

    FetchKeysRequest(ConfigFetcher fetcher, String url) {
        this.fetcher = fetcher;
        this.url = url;
        this.debugPath = url;
        this.lastVerifyDate = fetcher.settings.getLastVerifyDate(url);
    }

    @Override
    Set<String> parse(InputStream in) throws IOException {
        try {
            // The whole stream is read and decoded as UTF-8 before parsing; duplicates collapse,
            // e.g. ["a","a","b"] gives two keys.
            JSONArray array = new JSONArray(new String(IoUtil.readAll(in), StandardCharsets.UTF_8));
            Set<String> keys = new HashSet<String>();
            for (int i = 0; i < array.length(); i++) {
                keys.add(array.getString(i));
            }
            fetcher.settings.markVerified(url);
            return keys;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
