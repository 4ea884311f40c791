package com.apptimize;

/**
 * Concrete NamedAttributesEvent builder.
 */
class NamedAttributesEventBuilderImpl extends NamedAttributesEventBuilder<NamedAttributesEventBuilderImpl> {
    protected NamedAttributesEventBuilderImpl(StoredEventType builderClient) {
        super(builderClient);
    }

    @Override
    protected NamedAttributesEventBuilderImpl self() {
        return this;
    }
}
