/*
 * Fluent builder holding a timeout in milliseconds and a test entry, which default to 0 and null.
 * build passes the builder itself to ParticipationEvent, which copies both fields.
 */
package com.apptimize;

public abstract class ParticipationEventBuilder<T extends ParticipationEventBuilder<T>> extends BaseBuilder<T, ParticipationEvent> {
    long timeout;
    TestEntry entry;

    public ParticipationEventBuilder(StoredEventType type) {
        super(type);
    }

    public T setTimeout(long timeoutMs) {
        this.timeout = timeoutMs;

        return self();
    }

    public T setEntry(TestEntry entry) {
        this.entry = entry;

        return self();
    }

    @Override
    public ParticipationEvent build() {
        return new ParticipationEvent(this);
    }
}
