package com.apptimize;

class CustomEventBuilderImpl extends CustomEventBuilder<CustomEventBuilderImpl> {
    protected CustomEventBuilderImpl(StoredEventType builderClient) {
        super(builderClient);
    }

    @Override
    protected CustomEventBuilderImpl self() {
        return this;
    }
}
