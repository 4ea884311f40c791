/*
 * Moves attributes stored under an earlier key into the tracker's store, then marks that key for
 * removal.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Merges attributes stored under the earlier key into EventTracker; the earlier key is then removed.
 */
class PreviousStoredAttributes implements StoredValue<JSONArray> {
    final EventTracker tracker;

    PreviousStoredAttributes(EventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getKey() {
        return "attributes.previous";
    }

    @Override
    public void onLoaded(JSONArray value) {
        // Null means nothing is stored under the key, so there is nothing to merge.
        if (value == null) {
            return;
        }
        try {
            tracker.store.load(value);
        } catch (JSONException e) {
            // A malformed array is logged and dropped, not thrown.
            Logger.error(EventTracker.tag, getKey(), e);
        }
    }

    @Override
    public boolean isRemoved() {
        // isRemoved is always true and getValue is null, so this key keeps no value.
        return true;
    }

    @Override
    public JSONArray getValue() {
        return null;
    }
}
