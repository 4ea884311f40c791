package com.apptimize;

class SortedRequestBuilder extends ListedEntriesEventBuilder<SortedRequestBuilder> {
    protected SortedRequestBuilder(BuilderClient config) {
        super(config);
    }

    @Override // com.apptimize.BaseBuilder
    protected SortedRequestBuilder self() {
        return this;
    }
}
