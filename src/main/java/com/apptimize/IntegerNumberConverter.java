/*
 * Serializing returns the Integer unchanged; deserializing truncates any Number through intValue,
 * so 3.9 becomes 3.
 */
package com.apptimize;

public class IntegerNumberConverter implements Converter<Number, Integer> {
    @Override
    public Number serialize(Integer value) {
        return value;
    }

    @Override
    public Integer deserialize(Number value) {
        return value.intValue();
    }

    @Override
    public Class<Number> serializedType() {
        return Number.class;
    }

    @Override
    public Class<Integer> valueType() {
        return Integer.class;
    }
}
