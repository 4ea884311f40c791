/*
 * Represents a tree leaf built when a variant's JSON could not be turned into a real variant, as
 * MapVariant.fromJson does for an unknown value type. It keeps the raw JSON, which package code
 * reads back through getJson, and its writeJson adds nothing.
 */
package com.apptimize;

import org.json.JSONObject;

public class ErrorVariant extends LeafNode {
    private final JSONObject json;
    private static final String type = decode("");
    
    ErrorVariant(JSONObject json) {
        // Default required and exclusion rules are used whatever the JSON holds.
        super(RequiredRules.DEFAULT, ExclusionRules.DEFAULT);
        this.json = json;
    }

    @Override 
    protected void writeJson(JSONObject json) {
        // Writes nothing.
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * Static accessor that lets package code reach the kept JSON without a public getter.
     */
    static JSONObject getJson(ErrorVariant variant) {
        return variant.json;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // Each character is XORed with one of five fixed values chosen by its position mod 5,
            // so index 7 uses the case-2 value; applying the same pass twice restores the input.
            switch (n % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        // Interning returns the canonical instance, so equal results share one String object.
        return new String(chars).intern();
    }
}
