/*
 * Concrete builder whose self() returns this, so chained setters return this exact class.
 */
package com.apptimize;

class StringValueEventBuilderImpl extends StringValueEventBuilder<StringValueEventBuilderImpl> {
    protected StringValueEventBuilderImpl(StoredEventType type) {
        super(type);
    }

    @Override
    protected StringValueEventBuilderImpl self() {
        return this;
    }
}
