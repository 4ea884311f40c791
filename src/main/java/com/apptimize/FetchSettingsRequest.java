/*
 * Requests settings exactly as experiments are requested, inheriting the body, verify-date
 * handling and JSON parsing unchanged.
 */
package com.apptimize;

/**
 * The download of the settings as a JSON object, sending the user's data along when given.
 */
class FetchSettingsRequest extends FetchExperimentsRequest {
    FetchSettingsRequest(ConfigFetcher fetcher, String url, String userData) {
        super(fetcher, url, userData);
    }
}
