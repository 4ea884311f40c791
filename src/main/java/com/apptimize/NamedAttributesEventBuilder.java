/*
 * The fluent setters store the name and the attributes, then return self() so that a subclass
 * builder keeps its own type while chaining. build hands the builder itself to
 * NamedAttributesEvent, which reads both fields through the static accessors.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder of a NamedAttributesEvent: the common fields plus a name and its attributes.
 */
public abstract class NamedAttributesEventBuilder<T extends NamedAttributesEventBuilder<T>> extends BaseBuilder<T, NamedAttributesEvent> {
    private String eventName;
    private Map<String, Object> attributes = new HashMap<>();

    public NamedAttributesEventBuilder(StoredEventType type) {
        super(type);
    }

    public T setEventName(String eventName) {
        this.eventName = eventName;
        return self();
    }

    public T setAttributes(Map<String, Object> attributes) {
        // A null map is replaced with an empty one, so attributesOf never returns null; a non-null
        // map is kept as given and is not copied.
        this.attributes = attributes != null ? attributes : new HashMap<String, Object>();
        return self();
    }

    static String eventNameOf(NamedAttributesEventBuilder<?> builder) {
        return builder.eventName;
    }

    static Map<String, Object> attributesOf(NamedAttributesEventBuilder<?> builder) {
        return builder.attributes;
    }

    @Override
    public NamedAttributesEvent build() {
        return new NamedAttributesEvent(this);
    }
}
