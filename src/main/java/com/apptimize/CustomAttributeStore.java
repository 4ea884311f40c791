/*
 * Keeps attribute maps in a copy-on-write list, so readers can iterate while other threads append
 * without locking.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the custom attribute sets the targeting rules read, oldest first.
 */
public class CustomAttributeStore {
    private final List<Map<String, Object>> history = new CopyOnWriteArrayList<Map<String, Object>>();

    public CustomAttributeStore() {
    }

    /**
     * Returns the live list, not a copy; callers add to and read the history through it.
     */
    public List<Map<String, Object>> getHistory() {
        return history;
    }
}
