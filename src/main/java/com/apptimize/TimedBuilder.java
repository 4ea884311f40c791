package com.apptimize;

public abstract class TimedBuilder<T extends TimedBuilder<T>> extends BaseBuilder<T, Request> {
    long timeout;
    Listener listener;

    public TimedBuilder(BuilderClient builderClient) {
        super(builderClient);
    }

    public T setTimeout(long timeoutMs) {
        this.timeout = timeoutMs;

        return self();
    }

    public T setListener(Listener listener) {
        this.listener = listener;

        return self();
    }

    @Override
    public Request build() {
        return new Request(this);
    }
}
