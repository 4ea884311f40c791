package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TextValueEvent  extends BaseEvent {

    /**
     * Event value.
     */
    private final String value;


    /**
     * @return a builder that may be used to create an {@link TextValueEvent} instance.
     */
    public static TextValueEventBuilder<?> createBuilder() {
        return new TextValueEventBuilderImpl(StoredEventType.TEXT_VALUE);
    }

    /**
     * Protected constructor to be invoked only by the builder.
     *
     * @param builder builder instance
     */
    protected TextValueEvent(TextValueEventBuilder<?> builder) {
        super(builder);

        this.value = TextValueEventBuilder.valueOf(builder);
    }


    /**
     * Fills the given JSON object with event-specific information.
     *
     * @param jsonObject the object to fill
     */
    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        
        jsonObject.put("", this.value);
    }


}
