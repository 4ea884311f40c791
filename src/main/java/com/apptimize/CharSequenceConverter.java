/*
 * Converts between CharSequence and String for JSON: serializing calls toString and keeps null as
 * null, and deserializing returns the String as is, since a String is already a CharSequence.
 */
package com.apptimize;

/**
 * An optional CharSequence (null allowed) as a JSON string.
 */
class CharSequenceConverter implements Converter<String, CharSequence> {
    @Override
    public String serialize(CharSequence value) {
        return value == null ? null : value.toString();
    }

    @Override
    public CharSequence deserialize(String serialized) {
        return serialized;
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
