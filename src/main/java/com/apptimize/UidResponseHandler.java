/*
 * Handles the outcome of a uid request. On success, the uid in the answer is stored on the owning
 * UidManager, reached through the request's task; skipped, not-modified and failed requests are
 * only logged.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Keeps the uid that the server answered a uid request with.
 */
class UidResponseHandler implements ResponseCallback<JSONObject> {
    final RequestGuidRunnable request;

    UidResponseHandler(RequestGuidRunnable request) {
        this.request = request;
    }

    @Override
    public void onSkipped() {
        Logger.debug(UidManager.logTag, "uid request skipped");
    }

    @Override
    public void onNotModified() {
        Logger.debug(UidManager.logTag, "uid not modified");
    }

    @Override
    public void onSuccess(JSONObject value, HttpURLConnection connection) {
        // An answer without a uid key leaves the stored uid unchanged, and optString yields text
        // even when the value is a number.
        if (value != null && value.has("uid")) {
            request.task.owner.setUid(value.optString("uid"));
        }
    }

    @Override
    public void onFailure() {
        Logger.debug(UidManager.logTag, "uid request failed");
    }
}
