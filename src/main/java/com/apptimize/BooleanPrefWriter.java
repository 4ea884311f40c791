/*
 * Defers a single boolean preference write: the key and value are captured at construction and are
 * put into the supplied editor only when writeTo runs.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements PreferencesEditor {
    final SettingsStore store;
    final String key;
    final boolean value;

    BooleanPrefWriter(SettingsStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
