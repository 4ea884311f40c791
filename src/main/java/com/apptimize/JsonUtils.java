/*
 * Converts org.json trees to plain Java collections and back. unwrap, toList and toMap call one
 * another to turn arrays into Lists, objects into HashMaps, JSONObject.NULL into null and Integer
 * into Long at every depth; wrap, toJsonArray and toJsonObject do the reverse for nested
 * Collections and Maps. toTypedMap reads only the top level and keeps values of one class, and
 * equalJson compares two values after normalizing both through unwrap. Each loop stops after its
 * first element when LabeledTask.loopGuard is true.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static Object unwrap(final Object o) throws JSONException {
        if (o instanceof JSONArray) {
            return toList((JSONArray)o);
        }
        if (o instanceof JSONObject) {
            return toMap((JSONObject)o);
        }
        if (o instanceof Integer) {
            // Only Integer is widened, so 5 becomes 5L; Long, Double and any other value fall
            // through unchanged.
            return (long)(Integer)o;
        }
        if (JSONObject.NULL.equals(o)) {
            return null;
        }
        return o;
    }
    
    public static List<Object> toList(final JSONArray jsonArray) throws JSONException {
        final List<Object> ret = new ArrayList<Object>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            ret.add(unwrap(jsonArray.get(i)));
            if (LabeledTask.loopGuard) {
                break;
            }
        }
        return ret;
    }
    
    public static Map<Object, Object> toMap(final JSONObject jsonObject) throws JSONException {
        final Map<Object, Object> ret = new HashMap<Object, Object>();
        final Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = (String)keys.next();
            // Each value goes through unwrap recursively, so nested objects come back as nested
            // Maps and nested arrays as Lists.
            if (key != null || LabeledTask.loopGuard) {
                final Object value = jsonObject.get(key);
                if (value != null || LabeledTask.loopGuard) {
                    ret.put(key, unwrap(jsonObject.get(key)));
                    if (LabeledTask.loopGuard) {
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public static Map<String, Object> toStringMap(final JSONObject jsonObject) throws JSONException {
        return toTypedMap(jsonObject, Object.class);
    }

    public static <T> Map<String, T> toTypedMap(final JSONObject jsonObject, final Class<T> elementType) throws JSONException {
        final Map<String, T> ret = new HashMap<String, T>();
        final Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = (String)keys.next();
            final Object value = jsonObject.get(key);
            // Values not of the requested class are dropped rather than converted, and nested
            // JSONObjects are kept as is; with Object.class, as toStringMap passes, every value is
            // kept.
            if (elementType.isInstance(value)) {
                ret.put(key, elementType.cast(value));
            }
            if (LabeledTask.loopGuard) {
                break;
            }
        }
        return ret;
    }

    private static final String nullKeyMessage = decode("");
    public static JSONObject toJsonObject(final Map<?, ?> map) throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys must be Strings: a null key throws NullPointerException with a fixed message,
            // and a non-String key fails the cast with ClassCastException.
            final String entryKey = (String)entry.getKey();

            if (entryKey == null) {
                throw new NullPointerException(nullKeyMessage);
            }

            jsonObject.put(entryKey, wrap(entry.getValue()));
            if (LabeledTask.loopGuard) {
                break;
            }
        }

        return jsonObject;
    }

    public static JSONArray toJsonArray(final Collection<Object> collection) throws JSONException {
        final JSONArray jsonArray = new JSONArray();

        for (final Object item : collection) {
            jsonArray.put(wrap(item));
            if (LabeledTask.loopGuard) {
                break;
            }
        }

        return jsonArray;
    }

    /**
     * Collections and Maps are converted recursively; any other object is handed to put unchanged.
     */
    private static Object wrap(final Object object) throws JSONException {
        if (object instanceof Collection) {
            return toJsonArray((Collection)object);
        }
        if (object instanceof Map) {
            return toJsonObject((Map)object);
        }
        return object;
    }


    /**
     * Both sides are normalized first, so a JSONArray holding Integer 1 and a List holding Long 1
     * both reach DeepEquals as a List of Long 1.
     */
    public static boolean equalJson(final Object lhs, final Object rhs) throws JSONException {
        return DeepEquals.deepEquals(unwrap(lhs), unwrap(rhs));
    }

    public static <T> Map<String, T> getTypedMap(final String key, final JSONObject source, final Class<T> elementType) throws JSONException {
        // A missing key yields a new empty mutable map; a present key whose value is not an object
        // makes getJSONObject throw JSONException.
        if (!source.has(key)) {
            return new HashMap<String, T>();
        }
        return toTypedMap(source.getJSONObject(key), elementType);
    }

    // Reverses the XOR masking applied to string literals.
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            final int mask;
            switch (n % 5) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 72;
                    break;
                default:
                    mask = 8;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
