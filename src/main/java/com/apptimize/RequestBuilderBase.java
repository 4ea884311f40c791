package com.apptimize;

public abstract class RequestBuilderBase<T extends RequestBuilderBase<T>> extends BaseBuilder<T, Request2> {
    public RequestBuilderBase(BuilderClient config) {
        super(config);
    }

    @Override // com.apptimize.BaseBuilder
    public Request2 build() {
        return new Request2(this);
    }
}
