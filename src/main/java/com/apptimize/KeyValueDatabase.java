/*
 * An SQLiteOpenHelper at schema version 1 whose single table maps a TEXT primary key to a TEXT
 * value. beginRead and beginWrite both open the writable database and start a transaction on it
 * before wrapping it in a state object.
 */
package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A local SQLite key/value store: one table of string values by string key, read and
 * written in transactions.
 */
public class KeyValueDatabase extends SQLiteOpenHelper {
    static final String TABLE = "entries";

    public KeyValueDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only reruns the IF NOT EXISTS create, so existing rows are kept.
        onCreate(db);
    }

    /**
     * Opens the database (creating the table), so that later reads do not pay for it.
     */
    public void load() {
        getWritableDatabase();
    }

    public ConfigReadState beginRead() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        return new ConfigReadState(db);
    }

    public ConfigWriteState beginWrite() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        return new ConfigWriteState(db);
    }
}
