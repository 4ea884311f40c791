/*
 * Fluent builder for LimitEvent under the LIMIT stored type; count stays 0 until setCount is
 * called, and each build makes a new event.
 */
package com.apptimize;

/**
 * Builder of a LimitEvent.
 */
class LimitEventBuilder extends BaseBuilder<LimitEventBuilder, LimitEvent> {
    int count;

    LimitEventBuilder() {
        super(StoredEventType.LIMIT);
    }

    @Override
    protected LimitEventBuilder self() {
        return this;
    }

    LimitEventBuilder setCount(int count) {
        this.count = count;
        return this;
    }

    @Override
    public LimitEvent build() {
        return new LimitEvent(this);
    }
}
