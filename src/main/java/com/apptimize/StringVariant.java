/*
 * Abstract variant that adds one string value to Variant. The value is stored at construction,
 * returned by getBackingClassName, combined with the type and name in getFullName, and written
 * under a fixed key after the parent's JSON fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StringVariant extends Variant {
    protected final String value;
    private static final String valueKey = decode("");
    
    /**
     * MapVariant passes its declared value type here, so for maps this value is that type.
     */
    public StringVariant(String id, String value, final boolean isDefault, RequiredRules params, ExclusionRules excluded) {
        super(id, isDefault, params, excluded);
        this.value = value;
    }
    
    public String getBackingClassName() {
        return value;
    }
    
    @Override
    public String getFullName() {
        // The getType result comes from the concrete subclass, so the full name changes with it.
        return formatName(getType(), value, name);
    }
    
    @Override
    protected void writeJson(JSONObject json) throws JSONException {
    	super.writeJson(json);
    	// The parent's fields go first; if value is null, org.json removes the key instead of
    	// writing it.
    	json.put(valueKey, value);
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // Position-mod-5 XOR pass with this class's own five values.
            switch (n % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}
