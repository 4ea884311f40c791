/*
 * Concrete builder whose self() returns this, so chained setters return this exact class.
 */
package com.apptimize;

/**
 * Concrete TextValueEvent builder.
 */
class TextValueEventBuilderImpl extends TextValueEventBuilder<TextValueEventBuilderImpl> {
    protected TextValueEventBuilderImpl(StoredEventType type) {
        super(type);
    }

    @Override
    protected TextValueEventBuilderImpl self() {
        return this;
    }
}
