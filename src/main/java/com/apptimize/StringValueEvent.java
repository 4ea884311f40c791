package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class StringValueEvent  extends BaseEvent {

    /**
     ** Event value.
     */
    private final String value;

    /**
     ** @return a builder that may be used to create an {@link StringValueEvent} instance.
     */
    public static StringValueEventBuilder<?> createBuilder() {
        return new StringValueEventBuilderImpl(StoredEventType.STRING_VALUE);
    }

    /**
     * Protected constructor to be invoked only by the builder.
     *
     * @param builder builder instance
     */
    protected StringValueEvent(StringValueEventBuilder<?> builder) {
        super(builder);

        this.value = StringValueEventBuilder.valueOf(builder);
    }

    /**
     ** Fills the given JSON object with event-specific information.
     *
     ** @param jsonObject the object to fill
     */
    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        
        jsonObject.put("", this.value);
    }


}
