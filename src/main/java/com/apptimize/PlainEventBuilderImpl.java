package com.apptimize;

public class PlainEventBuilderImpl extends PlainEventBuilder<PlainEventBuilderImpl> {
    protected PlainEventBuilderImpl(StoredEventType config) {
        super(config);
    }

    @Override // com.apptimize.BaseBuilder
    public PlainEventBuilderImpl self() {
        return this;
    }
}
