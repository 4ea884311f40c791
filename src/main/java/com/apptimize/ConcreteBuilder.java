package com.apptimize;

class ConcreteBuilder extends ConfigBuilder<ConcreteBuilder> {
    protected ConcreteBuilder(BuilderClient builderClient) {
        super(builderClient);
    }

    @Override
    protected ConcreteBuilder self() {
        return this;
    }
}
