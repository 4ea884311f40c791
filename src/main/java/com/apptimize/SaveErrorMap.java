/*
 * Builds a map of event attributes at construction, holding key and error entries, while also
 * keeping the store, the entry and the exception it was made from.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/**
 * The attributes of a SAVE_ERROR event: the key of the value that could not be saved and the error.
 */
class SaveErrorMap extends HashMap<String, Object> {
    final PersistentStore store;
    final PersistentStore.Entry<?> entry;
    final JSONException exception;

    SaveErrorMap(PersistentStore store, PersistentStore.Entry<?> entry, JSONException exception) {
        super();
        this.store = store;
        this.entry = entry;
        this.exception = exception;
        // entry and its value must be non-null here, or construction throws NullPointerException.
        this.put("key", entry.value.getKey());
        // String.valueOf turns a null exception message into the text "null", so the error
        // attribute is always a non-null string.
        this.put("error", String.valueOf(exception.getMessage()));
    }
}
