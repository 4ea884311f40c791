/*
 * Lookup of values by string key, singly or all at once.
 */
package com.apptimize;

import java.util.Map;

public interface KeyValueStore {
    Object getValue(String key);

    Map<String, Object> getAll();

    boolean isEnabled(String key);

    boolean hasKey(String key);
}
