/*
 * Fluent builder: each setter returns this so calls chain, and build hands the whole builder to
 * the GapEvent constructor. Numbers left unset stay 0 and an unset environment stays null.
 */
package com.apptimize;

/**
 * Builder of a GapEvent.
 */
class GapEventBuilder extends BaseBuilder<GapEventBuilder, GapEvent> {
    long gapTime;
    long gapClockTime;
    long from;
    long to;
    Environment environment;

    GapEventBuilder() {
        // Fixes the stored event type to GAP for every event this builder makes.
        super(StoredEventType.GAP);
    }

    @Override
    protected GapEventBuilder self() {
        return this;
    }

    GapEventBuilder setGapTime(long gapTime) {
        this.gapTime = gapTime;
        return this;
    }

    GapEventBuilder setGapClockTime(long gapClockTime) {
        this.gapClockTime = gapClockTime;
        return this;
    }

    GapEventBuilder setEnvironment(Environment environment) {
        this.environment = environment;
        return this;
    }

    GapEventBuilder setFrom(long from) {
        this.from = from;
        return this;
    }

    GapEventBuilder setTo(long to) {
        this.to = to;
        return this;
    }

    @Override
    public GapEvent build() {
        return new GapEvent(this);
    }
}
