/*
 * Generic builder for plain events; build passes the builder itself to the PlainEvent constructor,
 * which hands it on to BaseEvent.
 */
package com.apptimize;

public abstract class PlainEventBuilder<T extends PlainEventBuilder<T>> extends BaseBuilder<T, PlainEvent> {
    public PlainEventBuilder(StoredEventType type) {
        super(type);
    }

    @Override
    public PlainEvent build() {
        return new PlainEvent(this);
    }
}
