/*
 * Puts one user id string into a SharedPreferences editor under a fixed key. Committing or
 * applying the editor is left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class UserIdPreferenceWriter implements PreferencesEditor {

    final String userId;

    UserIdPreferenceWriter(String userId) {
        this.userId = userId;
    }

    @Override
    public void writeTo(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        // The sharedPreferences argument is not read; only the editor is written.
        editor.putString(UserIdPreferenceWriter.userIdKey, this.userId);
    }

    /**
     * Decoded once, when the class is initialized.
     */
    private static final String userIdKey = decode("");

    // The key is stored XOR-masked with a five-step key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
