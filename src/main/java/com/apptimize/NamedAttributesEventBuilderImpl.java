package com.apptimize;

/**
 * Concrete NamedAttributesEvent builder.
 */
class NamedAttributesEventBuilderImpl extends NamedAttributesEventBuilder<NamedAttributesEventBuilderImpl> {
    protected NamedAttributesEventBuilderImpl(BuilderClient builderClient) {
        super(builderClient);
    }

    @Override
    protected NamedAttributesEventBuilderImpl self() {
        return this;
    }
}
