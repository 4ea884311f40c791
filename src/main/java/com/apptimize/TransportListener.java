package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the live channel's events for EventReporter: on open it introduces the app, each message is a command.
 */
class TransportListener {
    final EventReporter reporter;

    TransportListener(EventReporter reporter, AccessMarker marker) {
        this.reporter = reporter;
    }

    void onOpen() {
        try {
            JSONObject hello = new JSONObject();
            hello.put("appKey", reporter.appKey);
            hello.put("userId", reporter.userId);
            hello.put("environment", reporter.environment);
            reporter.transport.send(hello);
        } catch (JSONException e) {
            Logger.error(EventReporter.logTag, e.getMessage(), e);
        }
    }

    void onMessage(JSONObject message) {
        reporter.handleCommand(message, reporter.settings);
    }

    void onFailure(int code, String message) {
        Logger.warn(EventReporter.logTag, code + " " + message);
    }

    void onException(Exception e) {
        Logger.error(EventReporter.logTag, String.valueOf(e.getMessage()), e);
    }
}
