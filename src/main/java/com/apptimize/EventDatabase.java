/*
 * SQLite storage with two tables: kv holds string values by key, and events holds queued event
 * JSON in insertion order through an autoincrement id. Reader and writer sessions are
 * DbTransaction and EventDatabaseTransaction objects over this helper. They call the helper
 * methods below with a database handle. Inserting events also records the newest one under
 * STATE_KEY, which queryState parses back.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local event database: a key/value table and the queue of stored events, with the state of the last one.
 */
public class EventDatabase extends SQLiteOpenHelper implements StateProvider {
    private static final String TAG = EventDatabase.class.getSimpleName();
    static final String NAME = "events";
    static final String STATE_KEY = "state";

    public EventDatabase(Context context) {
        // Schema version 1 with no cursor factory. onCreate builds both tables the first time the
        // database is opened.
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public EventReader reader() {
        return new DbTransaction(this);
    }

    @Override
    public EventWriter writer() {
        return new EventDatabaseTransaction(this);
    }

    @Override
    public void reset() {
        // Both deletes run inside a writer session, which is committed after them. The session is
        // always closed in finally, even when a delete throws.
        EventWriter writer = writer();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("kv", null, null);
            db.delete("events", null, null);
            writer.commit();
        } finally {
            writer.close();
        }
    }

    String queryString(SQLiteDatabase db, String key) {
        Cursor cursor = db.rawQuery("SELECT value FROM kv WHERE key = ?", new String[]{key});
        try {
            // Returns null when the key has no row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    List<JSONObject> queryAll(SQLiteDatabase db) {
        List<JSONObject> result = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT json FROM events ORDER BY id", null);
        try {
            // Rows whose text does not parse are logged and skipped, so the result can be shorter
            // than count().
            while (cursor.moveToNext()) {
                try {
                    result.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    Logger.error(TAG, cursor.getString(0), e);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    int count(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM events", null);
        try {
            // COUNT(*) always yields one row. The 0 fallback only covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    JSONObject queryState(SQLiteDatabase db) {
        String state = queryString(db, STATE_KEY);
        // A missing or unparsable state yields null, never an exception.
        if (state == null) {
            return null;
        }
        try {
            return new JSONObject(state);
        } catch (JSONException e) {
            Logger.error(TAG, state, e);
            return null;
        }
    }

    void putValue(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE makes this an upsert: the value of an existing key is overwritten.
        db.insertWithOnConflict("kv", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void removeValue(SQLiteDatabase db, String key) {
        db.delete("kv", "key = ?", new String[]{key});
    }

    void insertEvents(SQLiteDatabase db, List<BaseEvent> events) {
        // Holds the JSON of the newest event that serialized. Events that fail to serialize are
        // logged and skipped.
        String last = null;
        for (BaseEvent event : events) {
            try {
                last = event.toJson().toString();
            } catch (JSONException e) {
                Logger.error(TAG, String.valueOf(event.type), e);
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("json", last);
            db.insert("events", null, values);
        }
        // For example, with events A, B, C where C fails, A and B are inserted and B becomes the
        // state. If none serialize, the previous state is kept.
        if (last != null) {
            putValue(db, STATE_KEY, last);
        }
    }

    void deleteSentEvents(SQLiteDatabase db, List<JSONObject> sentEvents) {
        for (JSONObject event : sentEvents) {
            // Each sent event removes one stored row with identical JSON, the oldest one. Two
            // identical sent events remove two rows, and a sent event with no match removes
            // nothing.
            db.execSQL("DELETE FROM events WHERE id = (SELECT MIN(id) FROM events WHERE json = ?)",
                    new Object[]{event.toString()});
        }
    }
}
