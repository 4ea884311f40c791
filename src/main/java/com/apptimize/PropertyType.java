/*
 * Names a view property's editor type and converts its values to and from JSON, delegating to a
 * codec when one is set.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * The editor's type of a view property, and how its value is written to JSON and read back.
 */
class PropertyType extends ValueCodec<Object> {
    /**
     * Built-in types have no codec, so their values pass through toJson and fromJson unchanged.
     */
    static final PropertyType TEXT = new PropertyType("TEXT", null);
    static final PropertyType COLOR = new PropertyType("COLOR", null);
    static final PropertyType DIMENSION = new PropertyType("DIMENSION", null);
    static final PropertyType INTEGER = new PropertyType("INTEGER", null);
    static final PropertyType BOOLEAN = new PropertyType("BOOLEAN", null);

    private final String name;
    private final ValueCodec<Object> valueType;

    private PropertyType(String name, ValueCodec<Object> valueType) {
        this.name = name;
        this.valueType = valueType;
    }

    // A type whose values are written and read by the given value type.
    static PropertyType custom(ValueCodec<Object> valueType) {
        // The name comes from the codec's class, so two codecs of the same class give separate
        // type instances with equal names.
        return new PropertyType(valueType.getClass().getSimpleName(), valueType);
    }

    String getName() {
        return name;
    }

    @Override
    Object toJson(Object value) throws JSONException {
        return valueType == null ? value : valueType.toJson(value);
    }

    @Override
    Object fromJson(Object json) throws JSONException {
        return valueType == null ? json : valueType.fromJson(json);
    }
}
