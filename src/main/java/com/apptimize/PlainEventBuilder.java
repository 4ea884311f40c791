package com.apptimize;

public abstract class PlainEventBuilder<T extends PlainEventBuilder<T>> extends BaseBuilder<T, PlainEvent> {
    public PlainEventBuilder(StoredEventType config) {
        super(config);
    }

    @Override // com.apptimize.BaseBuilder
    public PlainEvent build() {
        return new PlainEvent(this);
    }
}
