package com.apptimize;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;

/**
 * A write transaction on a CodeGraphSQLiteDatabase2.
 */
public class ConfigState2 {
    private final SQLiteDatabase db;

    ConfigState2(SQLiteDatabase db) {
        this.db = db;
    }

    public void put(String key, String value) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insertWithOnConflict(CodeGraphSQLiteDatabase2.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String key) {
        db.delete(CodeGraphSQLiteDatabase2.TABLE, "key = ?", new String[] {key});
    }

    public void setSuccessful() {
        db.setTransactionSuccessful();
    }

    public void end() {
        db.endTransaction();
    }
}
