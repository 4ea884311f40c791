/*
 * Fixes the builder's self type to this class, so the inherited setters return it and chain
 * without casts.
 */
package com.apptimize;

/**
 * Concrete NamedAttributesEvent builder.
 */
class NamedAttributesEventBuilderImpl extends NamedAttributesEventBuilder<NamedAttributesEventBuilderImpl> {
    protected NamedAttributesEventBuilderImpl(StoredEventType type) {
        super(type);
    }

    @Override
    protected NamedAttributesEventBuilderImpl self() {
        return this;
    }
}
