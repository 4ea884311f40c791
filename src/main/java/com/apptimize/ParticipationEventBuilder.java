package com.apptimize;

public abstract class ParticipationEventBuilder<T extends ParticipationEventBuilder<T>> extends BaseBuilder<T, ParticipationEvent> {
    long timeout;
    TestEntry listener;

    public ParticipationEventBuilder(StoredEventType builderClient) {
        super(builderClient);
    }

    public T setTimeout(long timeoutMs) {
        this.timeout = timeoutMs;

        return self();
    }

    public T setListener(TestEntry listener) {
        this.listener = listener;

        return self();
    }

    @Override
    public ParticipationEvent build() {
        return new ParticipationEvent(this);
    }
}
