/*
 * Callbacks for events; every method except onReset receives that event's data as a JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

public interface JsonEventListener {
    void onPageOpened(JSONObject json);

    void onConfigLoaded(JSONObject json);

    void onEventTracked(JSONObject json);

    void onReset();

    void onExperimentChanged(JSONObject json);

    void onUserUpdated(JSONObject json);

    void onSettingsChanged(JSONObject json);
}
