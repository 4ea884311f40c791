package com.apptimize;

import org.json.JSONObject;

/**
 * An event that carries only the common fields.
 */
class Request2 extends BaseEvent {

    static CountingRequestBuilder createBuilder() {
        return new CountingRequestBuilder(BuilderClient.REQUEST2);
    }

    protected Request2(RequestBuilderBase<?> builder) {
        super(builder);
    }

    @Override
    protected void fillJson(JSONObject jsonObject) {
    }
}
