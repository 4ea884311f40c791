/*
 * Immutable record of a test id, variant id and phase, which toJson writes as an object with the
 * keys id, variantId and phase.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test entry of the event log: test id, variant id and phase (-1 = unset).
 */
public class TestEntry {
    private final long id;
    private final long variantId;
    /**
     * -1 marks the phase as unset; toJson writes it unchanged, so readers must treat -1 as unset.
     */
    private final int phase;

    public TestEntry(long id, long variantId, int phase) {
        this.id = id;
        this.variantId = variantId;
        this.phase = phase;
    }

    public long getId() {
        return id;
    }

    public long getVariantId() {
        return variantId;
    }

    public int getPhase() {
        return phase;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("variantId", variantId);
        json.put("phase", phase);
        return json;
    }
}
