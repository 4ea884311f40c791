/*
 * Models a leaf variant whose value is a map from string keys to values of one declared type.
 * fromJson reads that type and the map, converting each entry with the getter that matches the
 * type, and returns an ErrorVariant when the type is not recognised. writeJson writes the parent's
 * fields and then the map, with null entries as JSONObject.NULL. The declared type is passed to
 * StringVariant as its value, so getBackingClassName and getFullName report it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapVariant extends StringVariant {
    private final Map<String, Object> values;
    /**
     * Table of JSON keys and message parts built at class load; each step below picks its entry by
     * index.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };
    /**
     * Same entry that getType returns, exposed for package code.
     */
    static final String TYPE = strings[13];
    
    /**
     * values may be null, and writeJson then writes a JSON null in place of an object.
     */
    public MapVariant(String name, String type, final Map<String, Object> values, final boolean isDefault, RequiredRules params, ExclusionRules excluded) {
        super(name, type, isDefault, params, excluded);
        this.values = values;
    }
    
    @Override
    public Object getValue() {
        // Returns the stored map itself, so callers share it with this variant.
        return values;
    }

    @Override
    public Map<String, Object> getValues() {
        return values;
    }
    
    @Override
    protected void writeJson(JSONObject json) throws JSONException {
    	super.writeJson(json);
        if (values != null) {
            JSONObject pairs = new JSONObject();
            for (Map.Entry<String, Object> pair : values.entrySet()) {
                // In org.json, put with a Java null removes the key, so null entries are written
                // as JSONObject.NULL to keep the key present.
                if (pair.getValue() != null) {
                    pairs.put(pair.getKey(), pair.getValue());
                } else {
                    pairs.put(pair.getKey(), JSONObject.NULL);
                }
            }
            json.put(strings[15], pairs);
        } else {
            json.put(strings[14], JSONObject.NULL);
        }
    }

    @Override
    public String getType() {
        return strings[13];
    }

    static LeafNode fromJson(final JSONObject json, final RequiredRules params, ExclusionRules excluded) throws JSONException {
        String valueType = json.getString(strings[11]);
        // When this check finds null, value stays null and a MapVariant with a null map is still
        // built.
        JSONObject valueUntyped = json.isNull(strings[0]) ? null : json.getJSONObject(strings[8]);
        Map<String, Object> value = null;

        if (valueUntyped != null) {
            // A HashMap accepts the null values stored below and keeps no fixed entry order.
            value = new HashMap<String, Object>();
            for (Iterator<?> i = valueUntyped.keys(); i.hasNext(); ) {
                String key = (String) i.next();
                // A JSON null entry becomes a Java null whatever the declared type.
                if (valueUntyped.isNull(key)) {
                    value.put(key, null);
                } else if (strings[2].equals(valueType)) {
                    value.put(key, valueUntyped.getString(key));
                } else if (strings[1].equals(valueType)) {
                    value.put(key, valueUntyped.getInt(key));
                } else if (strings[3].equals(valueType)) {
                    value.put(key, valueUntyped.getDouble(key));
                } else if (strings[5].equals(valueType)) {
                    value.put(key, valueUntyped.getBoolean(key));
                } else {
                    // The type is only checked for non-null entries, so an empty map, or one
                    // holding only nulls, still yields a MapVariant with the unknown type.
                    Logger.warn(LeafNode.TAG, strings[9] + json.getString(strings[10]) + strings[12] + valueType + strings[4]);
                    // The partly built map is dropped, and the raw JSON is kept in an
                    // ErrorVariant.
                    return new ErrorVariant(json);
                }
            }
        }
        // optBoolean returns false when the default flag is missing.
        return new MapVariant(json.getString(strings[7]), valueType, value, json.optBoolean(strings[6]), params, excluded);
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}
