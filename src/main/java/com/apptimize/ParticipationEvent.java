/*
 * Created from a builder, which createBuilder makes with the REQUEST stored type. fillJson always
 * writes the timeout, and writes the entry as its own JSON only when one was set.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A participation event: the experiment entry it concerns and a time span.
 */
class ParticipationEvent extends BaseEvent {
    private final long timeout;
    private final TestEntry entry;

    static ParticipationEventBuilderImpl createBuilder() {
        return new ParticipationEventBuilderImpl(StoredEventType.REQUEST);
    }

    protected ParticipationEvent(ParticipationEventBuilder<?> builder) {
        super(builder);
        this.timeout = builder.timeout;
        this.entry = builder.entry;
    }

    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("timeout", timeout);
        if (entry != null) {
            jsonObject.put("entry", entry.toJson());
        }
    }
}
