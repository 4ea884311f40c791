/*
 * A PreferencesEditor step that hands back the install id through the AtomicReference: the stored
 * id when the preferences hold one, otherwise a random UUID that is also put into the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Inside a preferences transaction: reads the stored install id, or makes and stores a new one, into the reference.
 */
class InstallIdPreferenceEditor implements PreferencesEditor {
    final AtomicReference<String> installIdRef;

    InstallIdPreferenceEditor(AtomicReference<String> installIdRef) {
        this.installIdRef = installIdRef;
    }

    @Override
    public void writeTo(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        String installId = sharedPreferences.getString(AppInfo.STRINGS[42], null);
        // Only a new id is written, so a stored id is never replaced.
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            editor.putString(AppInfo.STRINGS[42], installId);
        }
        installIdRef.set(installId);
    }
}
