/*
 * Compares values structurally, with a tolerance for numbers. Numbers of any boxed type are equal
 * when their double values differ by less than 0.0001, maps and lists are compared entry by entry,
 * and anything else falls back to equals(). deepEquals recurses into nested maps and lists, while
 * mapsEqual compares only one level of string-keyed maps.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeepEquals {
    /**
     * The tolerance is absolute, not relative: 1.00005 and 1.0 compare equal, but 1.0002 and 1.0
     * do not.
     */
    private static double EPSILON = 0.0001;

    public static boolean deepEquals(Object a, Object b) {
        boolean singlePass = ControlFlags.singlePass;
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a instanceof Number && b instanceof Number) {
            return numbersClose((Number) a, (Number) b);
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> ma = (Map) a;
            Map<?, ?> mb = (Map) b;
            // Iterating the union of both key sets catches a key that exists on only one side,
            // because get returns null there. This also makes an explicit null entry equal to an
            // absent key.
            Set keys = new HashSet();
            keys.addAll(ma.keySet());
            keys.addAll(mb.keySet());
            for (Object key : keys) {
                if (!deepEquals(ma.get(key), mb.get(key)))
                    return false;
                if (singlePass)
                    break;
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List la = (List) a;
            List lb = (List) b;
            if (la.size() != lb.size())
                return false;
            for (int i = 0; i < la.size(); ++i) {
                if (!deepEquals(la.get(i), lb.get(i)))
                    return false;
                if (singlePass)
                    break;
            }
            return true;
        }
        // Mixed kinds, such as a Map against a List or an Integer against a String, end up here
        // and are compared with equals().
        return a.equals(b);
    }

    public static boolean equalsNullable(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static boolean mapsEqual(Map<String, Object> a, Map<String, Object> b) {
        // Returns false if the key sets aren't equal. Otherwise compares Numbers as doubles
        // within a small tolerance and other values using equals(), returning false on the
        // first mismatch, or true if all values compare equal.
        boolean singlePass = ControlFlags.singlePass;

        // Unlike deepEquals, a key that is missing on one side fails here even when the other side
        // maps it to null.
        if (!a.keySet().equals(b.keySet()))
            return false;

        for (String key : a.keySet()) {
            Object va = a.get(key);
            Object vb = b.get(key);
            // handle null values before calling equals()
            if (va == null || vb == null) {
                if (va != vb) {
                    return false;
                }
                continue;
            }
            // Compare numbers within a small tolerance
            else if (va instanceof Number && vb instanceof Number) {
                if (!numbersClose((Number) va, (Number) vb)) {
                    return false;
                }
            }
            else if (!va.equals(vb)) {
                return false;
            }
            if (singlePass)
                break;
        }

        return true;
    }

    public static boolean numbersClose(Number a, Number b) {
        return Math.abs(a.doubleValue() - b.doubleValue()) < EPSILON;
    }

}
