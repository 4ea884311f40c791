/*
 * Converts between a TextView's CharSequence text and a JSON string. Null maps to the empty string
 * in both directions, so neither direction returns null.
 */
package com.apptimize;

/**
 * A TextView's text as a JSON string.
 */
class TextConverter implements Converter<String, CharSequence> {
    @Override
    public String serialize(CharSequence value) {
        // toString drops any styling spans, so only the plain characters are kept.
        return value == null ? "" : value.toString();
    }

    @Override
    public CharSequence deserialize(String serialized) {
        return serialized == null ? "" : serialized;
    }

    @Override
    public Class<String> serializedType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> valueType() {
        return CharSequence.class;
    }
}
