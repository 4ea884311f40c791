/*
 * Reads and writes string values in one private SharedPreferences file named settings through a
 * single shared instance. Every call resolves the file from the application context; single writes
 * go through putString, and runTransaction lets a PreferencesEditor make several changes that are
 * applied together.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences: one SharedPreferences file, read and written by key, or changed in one
 * transaction by a PreferencesEditor.
 */
public class SettingsStore {
    static final String FILE = "settings";
    /**
     * Created eagerly when the class loads; all callers share this one instance.
     */
    private static final SettingsStore instance = new SettingsStore();

    public static SettingsStore getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Only resolves the preferences file and discards the result.
        prefs(context);
    }

    public String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public void putString(Context context, String key, String value) {
        // apply updates the in-memory preferences at once and writes the file in the background.
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * synchronized makes transactions run one at a time; putString does not take this lock, so it
     * is not held back by a running transaction.
     */
    public synchronized void runTransaction(Context context, PreferencesEditor editor) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor edit = prefs.edit();
        editor.writeTo(prefs, edit);
        edit.apply();
    }

    private SharedPreferences prefs(Context context) {
        // Goes through the application context, so every caller reaches the same file whichever
        // Context it passes.
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
