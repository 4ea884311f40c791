/*
 * Collects the three times for a DateEvent; each setter returns this. build hands the builder to
 * the DateEvent constructor, which copies the fields.
 */
package com.apptimize;

/**
 * Builder of a DateEvent.
 */
class DateEventBuilder extends BaseBuilder<DateEventBuilder, DateEvent> {
    long serverTime;
    long firstTimestamp;
    long lastTimestamp;

    DateEventBuilder() {
        // Fixes the stored type to DATE; callers cannot choose another.
        super(StoredEventType.DATE);
    }

    @Override
    protected DateEventBuilder self() {
        return this;
    }

    DateEventBuilder setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    DateEventBuilder setFirstTimestamp(long firstTimestamp) {
        this.firstTimestamp = firstTimestamp;
        return this;
    }

    DateEventBuilder setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
        return this;
    }

    @Override
    public DateEvent build() {
        return new DateEvent(this);
    }
}
