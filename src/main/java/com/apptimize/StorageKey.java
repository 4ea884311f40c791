/*
 * Parses a stored string back into a value of type T, throwing JSONException on bad input.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * The type of a value that PersistentStore keeps as a string: parses the stored string back.
 */
public interface StorageKey<T> {
    T parse(String value) throws JSONException;
}
