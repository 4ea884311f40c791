package com.apptimize;

/**
 * Concrete TextValueEvent builder.
 */
class TextValueEventBuilderImpl extends TextValueEventBuilder<TextValueEventBuilderImpl> {
    protected TextValueEventBuilderImpl(StoredEventType builderClient) {
        super(builderClient);
    }

    @Override
    protected TextValueEventBuilderImpl self() {
        return this;
    }
}
