package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Event holding a session count, a set of IDs and a list of entries.
*
*/
class ListedEntriesEvent  extends BaseEvent {

    /**
    * The sessions count.
    */
    private final int sessionCount;

    /**
    * The IDs.
    */
    private final Set<Long> ids;

    /**
     * The recorded entries.
     */
    private final List<TestEntry> entries;

    /**
     * The JSON key of the entries array.
     */
    private static final String arrayKey = "";


    /**
     * @return a builder that may be used to create an {@link ListedEntriesEvent} instance.
     */
    public static ListedEntriesEventBuilder<?> createBuilder() {
        return new ListedEntriesEventBuilderImpl(StoredEventType.LISTED_ENTRIES);
    }

    /**
     * Protected constructor to be invoked only by the builder.
     *
     * @param builder builder instance
     */
    protected ListedEntriesEvent(ListedEntriesEventBuilder<?> builder) {
        super(builder);

        this.sessionCount = ListedEntriesEventBuilder.countOf(builder);
        this.ids = Collections.unmodifiableSet(new HashSet<>(ListedEntriesEventBuilder.idsOf(builder)));
        this.entries = new ArrayList<>(ListedEntriesEventBuilder.entriesOf(builder));
    }


    /**
     * Fills the given JSON object with event-specific information.
     *
     * @param jsonObject the object to fill
     */
    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        int singlePass = BaseEvent.singlePass;
        
        jsonObject.put("", this.sessionCount);
        jsonObject.put("", new JSONArray(this.ids));
        
        JSONArray entriesJson = new JSONArray();
        for (TestEntry e : entries) {
            // only entries with both values set are written
            if ((e.getId() != -1L) && (e.getVariantId() != -1L)) {
                entriesJson.put(e.toJson());
            }
            if (singlePass != 0) {
                break;
            }
        }
        if (entriesJson.length() > 0) {
            jsonObject.put(arrayKey, entriesJson);
        }
    }


}
