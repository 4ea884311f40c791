/*
 * Each implementation names its key, receives its loaded value, and at save time supplies its
 * value or reports removal.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * A value that PersistentStore keeps under a key: handed over when loaded, asked for (or removed) when saved.
 */
public interface StoredValue<T> {
    String getKey();

    void onLoaded(T value);

    boolean isRemoved();

    T getValue() throws JSONException;
}
