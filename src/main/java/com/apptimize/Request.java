package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A participation event: the experiment entry it concerns and a time span.
 */
class Request extends BaseEvent {
    private final long timeout;
    private final Listener listener;

    static TimedRequestBuilder createBuilder() {
        return new TimedRequestBuilder(BuilderClient.REQUEST);
    }

    protected Request(TimedBuilder<?> builder) {
        super(builder);
        this.timeout = builder.timeout;
        this.listener = builder.listener;
    }

    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("timeout", timeout);
        if (listener != null) {
            jsonObject.put("entry", listener.toJson());
        }
    }
}
