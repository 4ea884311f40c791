package com.apptimize;

class SortedRequestBuilder extends CountingBuilderBase<SortedRequestBuilder> {
    protected SortedRequestBuilder(BuilderClient config) {
        super(config);
    }

    @Override // com.apptimize.BaseBuilder
    protected SortedRequestBuilder self() {
        return this;
    }
}
