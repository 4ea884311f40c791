/*
 * Wraps an SQLiteDatabase for key lookups; end closes the transaction, and it commits only if
 * setSuccessful was called first.
 */
package com.apptimize;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A read transaction on a KeyValueDatabase.
 */
public class ConfigReadState {
    private final SQLiteDatabase db;

    ConfigReadState(SQLiteDatabase db) {
        this.db = db;
    }

    public String get(String key) {
        Cursor cursor = db.rawQuery("SELECT value FROM " + KeyValueDatabase.TABLE + " WHERE key = ?",
                new String[] {key});
        try {
            // A missing key gives null, and the cursor is closed on every path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void setSuccessful() {
        db.setTransactionSuccessful();
    }

    public void end() {
        db.endTransaction();
    }
}
