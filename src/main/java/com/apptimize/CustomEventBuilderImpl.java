/*
 * Concrete builder that closes the self-type, so createBuilder can return a usable builder.
 */
package com.apptimize;

class CustomEventBuilderImpl extends CustomEventBuilder<CustomEventBuilderImpl> {
    protected CustomEventBuilderImpl(StoredEventType type) {
        super(type);
    }

    @Override
    protected CustomEventBuilderImpl self() {
        return this;
    }
}
