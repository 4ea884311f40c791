/*
 * Stores EventTracker's attributes under the key attributes: onLoaded feeds the stored JSON into
 * the tracker's store, and getValue returns that store's current JSON to save.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores EventTracker's attributes: loads them at start and gives their JSON to save.
 */
class StoredAttributes implements StoredValue<JSONArray> {
    final EventTracker tracker;

    StoredAttributes(EventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getKey() {
        return "attributes";
    }

    @Override
    public void onLoaded(JSONArray value) {
        // Null means nothing was stored, so the tracker keeps its current attributes.
        if (value == null) {
            return;
        }
        try {
            tracker.store.load(value);
        } catch (JSONException e) {
            // A load failure is logged and otherwise dropped; the tracker keeps whatever its store
            // holds.
            Logger.error(EventTracker.tag, getKey(), e);
        }
    }

    @Override
    public boolean isRemoved() {
        // Always false, so the stored attributes are never marked for removal.
        return false;
    }

    @Override
    public JSONArray getValue() throws JSONException {
        return tracker.store.toJson();
    }
}
