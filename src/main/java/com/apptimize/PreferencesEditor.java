/*
 * A preference change gets both the current preferences to read and the editor to write to.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * One change to the SDK's preferences, made inside a SettingsStore transaction.
 */
interface PreferencesEditor {
    void writeTo(SharedPreferences sharedPreferences, SharedPreferences.Editor editor);
}
