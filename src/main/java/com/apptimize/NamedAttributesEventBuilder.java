package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder of a NamedAttributesEvent: the common fields plus a name and its attributes.
 */
public abstract class NamedAttributesEventBuilder<T extends NamedAttributesEventBuilder<T>> extends BaseBuilder<T, NamedAttributesEvent> {
    private String eventName;
    private Map<String, Object> attributes = new HashMap<>();

    public NamedAttributesEventBuilder(StoredEventType builderClient) {
        super(builderClient);
    }

    public T setEventName(String eventName) {
        this.eventName = eventName;
        return self();
    }

    public T setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes != null ? attributes : new HashMap<String, Object>();
        return self();
    }

    static String _access$1100(NamedAttributesEventBuilder<?> builder) {
        return builder.eventName;
    }

    static Map<String, Object> _access$1200(NamedAttributesEventBuilder<?> builder) {
        return builder.attributes;
    }

    @Override
    public NamedAttributesEvent build() {
        return new NamedAttributesEvent(this);
    }
}
