/*
 * Lazily creates one KeyValueDatabase per supplier; because get is synchronized, threads that race
 * on the first call still share a single helper for the named file.
 */
package com.apptimize;

import android.content.Context;

/**
 * Supplies the local SQLite store of one file, opened once on first use.
 */
public class KeyValueDatabaseSupplier {
    private final Context context;
    private final String name;
    private KeyValueDatabase database;

    public KeyValueDatabaseSupplier(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public synchronized KeyValueDatabase get() {
        if (database == null) {
            database = new KeyValueDatabase(context, name);
        }
        return database;
    }
}
