/*
 * Holds the upload URL and a map from fetched URL to the time of its last successful answer;
 * requests read the date when built and write it after a good parse.
 */
package com.apptimize;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ConfigFetcher's settings: the URL that uploads go to, and for each fetched URL the date of
 * its last successful answer (sent back for a conditional request).
 */
public class FetcherSettings {
    private final String uploadUrl;
    /**
     * ConcurrentHashMap rejects null keys, which is why both methods below check the URL for null
     * first.
     */
    private final Map<String, String> lastVerifyDates = new ConcurrentHashMap<String, String>();

    public FetcherSettings(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getLastVerifyDate(String url) {
        return url == null ? null : lastVerifyDates.get(url);
    }

    /**
     * Records now as the date of the last successful answer from the URL.
     */
    public void markVerified(String url) {
        if (url == null) {
            return;
        }
        // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US and GMT
        // fix the English names and the zone.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        lastVerifyDates.put(url, format.format(new Date()));
    }
}
