/*
 * The concrete plain-event builder; self returns this, so this class fills the generic builder's
 * T.
 */
package com.apptimize;

public class PlainEventBuilderImpl extends PlainEventBuilder<PlainEventBuilderImpl> {
    protected PlainEventBuilderImpl(StoredEventType type) {
        super(type);
    }

    @Override
    public PlainEventBuilderImpl self() {
        return this;
    }
}
