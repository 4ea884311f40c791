/*
 * Wraps one SQLite transaction on the event database. The constructor opens a writable handle and
 * begins the transaction, every query delegates to EventDatabase with that same handle, commit
 * marks success, and close ends the transaction.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

public class DbTransaction implements EventReader {
    final EventDatabase eventDatabase;
    protected SQLiteDatabase db;

    public DbTransaction(EventDatabase eventDatabase) {
        this.eventDatabase = eventDatabase;
        this.db = eventDatabase.getWritableDatabase();
        db.beginTransaction();
    }

    @Override
    public void commit() {
        db.setTransactionSuccessful();
    }

    @Override
    public void close() {
        try {
            // endTransaction keeps the changes only if commit ran first and rolls them back
            // otherwise. The handle is cleared even if ending fails, so the object must not be
            // queried after close.
            db.endTransaction();
        } finally {
            db = null;
        }
    }

    @Override
    public String queryString(String key) {
        return eventDatabase.queryString(this.db, key);
    }

    @Override
    public List<JSONObject> queryAll() {
        return eventDatabase.queryAll(this.db);
    }

    @Override
    public int count() {
        return this.eventDatabase.count(this.db);
    }

    @Override
    public JSONObject readState() {
        return this.eventDatabase.queryState(this.db);
    }
}
