/*
 * Two static helpers: one filters a loosely typed map down to a single value type with string
 * keys, and the other counts the arguments that are not null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for the values of targeting rules.
 */
class ConditionUtils {
    /**
     * The entries of map whose value is of the given type, keyed by the key's text.
     */
    static <T> Map<String, T> toTypedMap(Map<?, ?> map, Class<T> elementType) {
        Map<String, T> typed = new HashMap<String, T>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Values of other types and null values are dropped: {a:1, b:"x", c:null} with Integer
            // gives {a:1}.
            if (elementType.isInstance(entry.getValue())) {
                typed.put(String.valueOf(entry.getKey()), elementType.cast(entry.getValue()));
            }
        }
        return typed;
    }

    /**
     * The number of arguments that are not null.
     */
    static int countSet(Object... values) {
        // countSet(1, null, "x") returns 2, and with no arguments it returns 0.
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
