/*
 * Only onPageOpened and onReset touch the preview. Every other callback only forwards its JSON, so
 * a new JSON command needs just one forwarding line.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Runs the dashboard's commands from the live channel: opening a page starts the preview, a reset
 * stops it, and every command that carries JSON goes to the component tree through the MessageSource.
 */
class DashboardCommands implements JsonEventListener {
    private final HierarchyReporter preview;
    private final MessageSource source;

    DashboardCommands(HierarchyReporter preview, MessageSource source) {
        this.preview = preview;
        this.source = source;
    }

    @Override
    public void onPageOpened(JSONObject json) {
        // The preview starts before the message is forwarded, so the page-open message is handled
        // with the preview already running.
        preview.start();
        source.onMessage(json);
    }

    @Override
    public void onConfigLoaded(JSONObject json) {
        source.onMessage(json);
    }

    @Override
    public void onEventTracked(JSONObject json) {
        source.onMessage(json);
    }

    @Override
    public void onReset() {
        // Reset carries no JSON, so nothing is forwarded to the source.
        preview.stop();
    }

    @Override
    public void onExperimentChanged(JSONObject json) {
        source.onMessage(json);
    }

    @Override
    public void onUserUpdated(JSONObject json) {
        source.onMessage(json);
    }

    @Override
    public void onSettingsChanged(JSONObject json) {
        source.onMessage(json);
    }
}
