package com.apptimize;

import android.content.Context;

/**
 * Supplies the local SQLite store of one file, opened once on first use.
 */
public class CgSupplier {
    private final Context context;
    private final String name;
    private CodeGraphSQLiteDatabase2 database;

    public CgSupplier(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public synchronized CodeGraphSQLiteDatabase2 get() {
        if (database == null) {
            database = new CodeGraphSQLiteDatabase2(context, name);
        }
        return database;
    }
}
