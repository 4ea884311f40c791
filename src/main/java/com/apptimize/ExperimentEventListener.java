/*
 * Callback for custom events with their key and properties, for changed experiment ids, and for
 * device-id changes.
 */
package com.apptimize;

import java.util.Map;

/**
 * Told about each custom event, each test the app touches and each device id the app sets.
 */
public interface ExperimentEventListener {
    void onEvent(String name, CustomEventKey key, Map<String, Object> properties);

    void onExperimentChanged(long id);

    void onDeviceIdChanged(String deviceId);
}
