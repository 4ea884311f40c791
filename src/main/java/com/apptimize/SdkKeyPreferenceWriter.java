/*
 * A PreferencesEditor that puts one string into the editor under a key taken from AppInfo.STRINGS.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Inside a preferences transaction: stores the value that AppInfo.getStoredSdkKey reads back.
 */
class SdkKeyPreferenceWriter implements PreferencesEditor {
    final String value;

    SdkKeyPreferenceWriter(String value) {
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        // Only queues the write on the editor; SettingsStore.runTransaction applies it after
        // writeTo returns.
        editor.putString(AppInfo.STRINGS[10], value);
    }
}
