package com.apptimize;

public class CountingRequestBuilder extends RequestBuilderBase<CountingRequestBuilder> {
    protected CountingRequestBuilder(BuilderClient config) {
        super(config);
    }

    @Override // com.apptimize.BaseBuilder
    public CountingRequestBuilder self() {
        return this;
    }
}
