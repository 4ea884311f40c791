package com.apptimize;

class TimedRequestBuilder extends TimedBuilder<TimedRequestBuilder> {
    protected TimedRequestBuilder(BuilderClient config) {
        super(config);
    }

    @Override // com.apptimize.BaseBuilder
    protected TimedRequestBuilder self() {
        return this;
    }
}
