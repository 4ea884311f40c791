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
    private final CustomEventKey policy;

    static CustomEventBuilderImpl createBuilder() {
        return new CustomEventBuilderImpl(StoredEventType.RESULT);
    }

    protected CustomEvent(CustomEventBuilder<?> builder) {
        super(builder);
        this.name = builder.configName;
        this.params = builder.params != null
                ? Collections.unmodifiableMap(new HashMap<>(builder.params))
                : Collections.<String, Object>emptyMap();
        this.policy = builder.policy;
    }

    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("name", name);
        jsonObject.put("params", new JSONObject(params));
        if (policy != null) {
            jsonObject.put("kind", policy.getKey());
        }
    }
}
