package com.apptimize;

import java.util.Map;

/**
 * Told about each custom event and each test the app touches.
 */
public interface Listener3 {
    void onEvent(String name, CustomEventKey key, Map<String, Object> properties);

    void onExperimentChanged(long id);
}
