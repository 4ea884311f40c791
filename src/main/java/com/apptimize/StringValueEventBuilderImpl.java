package com.apptimize;

class StringValueEventBuilderImpl extends StringValueEventBuilder<StringValueEventBuilderImpl> {
    protected StringValueEventBuilderImpl(StoredEventType builderClient) {
        super(builderClient);
    }

    @Override
    protected StringValueEventBuilderImpl self() {
        return this;
    }
}
