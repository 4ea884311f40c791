package com.apptimize;

class SimpleBuilder extends AbstractBuilder<SimpleBuilder> {
    protected SimpleBuilder(BuilderClient builderClient) {
        super(builderClient);
    }

    @Override
    protected SimpleBuilder self() {
        return this;
    }
}
