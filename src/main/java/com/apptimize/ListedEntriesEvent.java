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

        this.sessionCount = ListedEntriesEventBuilder._access$1500(builder);
        this.ids = Collections.unmodifiableSet(new HashSet<>(ListedEntriesEventBuilder._access$1600(builder)));
        this.entries = new ArrayList<>(ListedEntriesEventBuilder._access$1700(builder));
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
            if ((e.getStart() != -1L) && (e.getEnd() != -1L)) {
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
