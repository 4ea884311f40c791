/*
 * Sends event storage writes through one database transaction. Each EventWriter callback passes
 * the inherited db handle to the matching EventDatabase method, so attribute puts and removals,
 * event inserts and deletions of sent events all share that transaction.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class EventDatabaseTransaction extends DbTransaction implements EventWriter {
    final EventDatabase eventDatabase;

    public EventDatabaseTransaction(EventDatabase eventDatabase) {
        super(eventDatabase);
        this.eventDatabase = eventDatabase;
    }

    @Override
    public void onAttribute(String key, String value) {
        eventDatabase.putValue(db, key, value);
    }

    @Override
    public void onRemove(String key) {
        eventDatabase.removeValue(db, key);
    }

    @Override
    public void onRecords(List<BaseEvent> events) {
        eventDatabase.insertEvents(db, events);
    }

    @Override
    public void removeSent(List<JSONObject> sentEvents) {
        eventDatabase.deleteSentEvents(db, sentEvents);
    }
}
