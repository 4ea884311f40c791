/*
 * Routes live-channel callbacks into the EventReporter. On open it sends the stored key from the
 * settings' context as identity, each message is handled as a command with the reporter's
 * settings, and failures and exceptions are only logged.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the live channel's events for EventReporter: on open it sends the app's identity (the stored
 * device id), each message is a command.
 */
class TransportListener {
    final EventReporter reporter;

    TransportListener(EventReporter reporter, AccessMarker marker) {
        this.reporter = reporter;
    }

    void onOpen() {
        reporter.sendIdentity(AppInfo.getStoredSdkKey(reporter.settings.getContext()));
    }

    void onMessage(JSONObject message) {
        reporter.handleCommand(message, reporter.settings);
    }

    void onFailure(int code, String message) {
        Logger.warn(EventReporter.logTag, code + " " + message);
    }

    void onException(Exception e) {
        // String.valueOf turns a null message into the text null, so the log call always gets a
        // string.
        Logger.error(EventReporter.logTag, String.valueOf(e.getMessage()), e);
    }
}
