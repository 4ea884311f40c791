/*
 * Builds events that carry only the base fields: the builder creates the event, and fillJson adds
 * no fields of its own.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * An event that carries only the common fields.
 */
class PlainEvent extends BaseEvent {

    static PlainEventBuilderImpl createBuilder() {
        return new PlainEventBuilderImpl(StoredEventType.REQUEST2);
    }

    protected PlainEvent(PlainEventBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void fillJson(JSONObject jsonObject) {
    }
}
