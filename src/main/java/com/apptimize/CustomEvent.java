/*
 * createBuilder starts a builder of stored type RESULT. The constructor copies the builder's name,
 * params and kind, and fillJson writes them into the event's JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom event: its name, its kind and its parameters.
 */
class CustomEvent extends BaseEvent {
    private final String name;
    private final Map<String, Object> params;
    private final CustomEventKey kind;

    static CustomEventBuilderImpl createBuilder() {
        return new CustomEventBuilderImpl(StoredEventType.RESULT);
    }

    protected CustomEvent(CustomEventBuilder<?> builder) {
        super(builder);
        this.name = builder.eventName;
        // The params are copied at build time, so later changes to the builder's map do not reach
        // the event; a null map becomes an empty one.
        this.params = builder.params != null
                ? Collections.unmodifiableMap(new HashMap<>(builder.params))
                : Collections.<String, Object>emptyMap();
        this.kind = builder.kind;
    }

    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("name", name);
        jsonObject.put("params", new JSONObject(params));
        // kind is left out of the JSON when unset, while params always appears, possibly as an
        // empty object.
        if (kind != null) {
            jsonObject.put("kind", kind.getKey());
        }
    }
}
