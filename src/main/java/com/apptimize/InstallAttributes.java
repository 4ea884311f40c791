/*
 * A fixed KeyValueStore of three install attributes computed from AppInfo in the constructor; no
 * method changes them afterwards.
 */
package com.apptimize;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's install attributes (install id, first run, version changed), read once at setup; the
 * attribute source that conditions check for present or missing keys.
 */
class InstallAttributes implements KeyValueStore {
    private final Map<String, Object> values = new HashMap<String, Object>();

    InstallAttributes(Context context, Environment env) {
        values.put("installId", AppInfo.getStoredInstallId(context, env));
        values.put("firstRun", AppInfo.isFirstRun(context, env));
        values.put("versionChanged", AppInfo.isVersionChanged(context, env));
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public Map<String, Object> getAll() {
        // Returns a copy, so callers can change the result without touching the stored values.
        return new HashMap<String, Object>(values);
    }

    @Override
    public boolean isEnabled(String key) {
        // Only a stored Boolean.TRUE counts; a missing key, or the installId string, gives false.
        return Boolean.TRUE.equals(values.get(key));
    }

    @Override
    public boolean hasKey(String key) {
        return values.containsKey(key);
    }
}
