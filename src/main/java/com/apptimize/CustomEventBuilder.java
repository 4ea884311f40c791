/*
 * Fluent builder for CustomEvent: each setter stores one field and returns self(), so chained
 * calls keep the subclass type.
 */
package com.apptimize;

import java.util.Map;

public abstract class CustomEventBuilder<T extends CustomEventBuilder<T>> extends BaseBuilder<T, CustomEvent> {
    String eventName;

    Map<String, Object> params;

    CustomEventKey kind;

    public CustomEventBuilder(StoredEventType type) {
        super(type);
    }

    public T setEventName(String eventName) {
        this.eventName = eventName;

        return self();
    }

    public T setKind(CustomEventKey kind) {
        this.kind = kind;

        return self();
    }

    /**
     * Stores the caller's map by reference; CustomEvent copies it when built.
     */
    public T setEventParams(Map<String, Object> params) {
        this.params = params;

        return self();
    }

    @Override
    public CustomEventKey getKind() {
        return kind;
    }

    @Override
    public CustomEvent build() {
        return new CustomEvent(this);
    }
}
