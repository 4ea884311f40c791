/*
 * A Provider whose lookup returns the key set stored under its name, falls back to the group of
 * that name when there is no such key set, and returns null when neither exists.
 */
package com.apptimize;

import java.util.Set;

/**
 * A rule value that is the named key set, or else the named group of the user.
 */
class KeyProvider extends Provider {
    KeyProvider(String key) {
        super(key);
    }

    static String getKey(KeyProvider provider) {
        return provider.name;
    }

    @Override
    Object lookup(EvalContext context) {
        Set<String> keys = context.getKeys() == null ? null : context.getKeys().get(name);
        if (keys == null && context.getGroups() != null) {
            keys = context.getGroups().get(name);
        }
        return keys;
    }
}
