package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic event that is defined by a name and set of attributes.
 */
class NamedAttributesEvent  extends BaseEvent {

    /**
     * Event name.
     */
    private final String eventName;

    /**
     * Event attributes.
     */
    private final Map<String, Object> attributes;


    /**
     ** @return a builder that may be used to create an {@link NamedAttributesEvent} instance.
     */
    public static NamedAttributesEventBuilder<?> createBuilder() {
        return new NamedAttributesEventBuilderImpl(StoredEventType.NAMED_ATTRIBUTES);
    }

    /**
     * Protected constructor to be invoked only by the builder.
     *
     * @param builder builder instance
     */
    protected NamedAttributesEvent(NamedAttributesEventBuilder<?> builder) {
        super(builder);

        this.eventName = NamedAttributesEventBuilder.eventNameOf(builder);
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(NamedAttributesEventBuilder.attributesOf(builder)));
    }


    /**
     * Fills the given JSON object with event-specific information.
     *
     * @param jsonObject the object to fill
     */
    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        
        jsonObject.put("", this.eventName);
        jsonObject.put("", new JSONObject(this.attributes));
    }


}
