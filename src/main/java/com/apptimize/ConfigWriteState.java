/*
 * Wraps an SQLiteDatabase for writing key-value rows; changes are kept only if setSuccessful is
 * called before end.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;

/**
 * A write transaction on a KeyValueDatabase.
 */
public class ConfigWriteState {
    private final SQLiteDatabase db;

    ConfigWriteState(SQLiteDatabase db) {
        this.db = db;
    }

    public void put(String key, String value) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE replaces a row that conflicts on a unique constraint instead of failing
        // the insert.
        db.insertWithOnConflict(KeyValueDatabase.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String key) {
        // Removing a key that is absent deletes no rows and is not an error.
        db.delete(KeyValueDatabase.TABLE, "key = ?", new String[] {key});
    }

    public void setSuccessful() {
        db.setTransactionSuccessful();
    }

    public void end() {
        db.endTransaction();
    }
}
