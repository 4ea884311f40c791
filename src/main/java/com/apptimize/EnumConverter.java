/*
 * Serializes an enum constant as its name() and parses it back by name.
 */
package com.apptimize;

/**
 * An enum constant as its name.
 */
class EnumConverter<E extends Enum<E>> implements Converter<String, E> {
    private final Class<E> type;

    EnumConverter(Class<E> type) {
        this.type = type;
    }

    @Override
    public String serialize(E value) {
        return value == null ? null : value.name();
    }

    @Override
    public E deserialize(String serialized) {
        // An unknown name makes Enum.valueOf throw IllegalArgumentException. Null maps to null in
        // both directions.
        return serialized == null ? null : Enum.valueOf(type, serialized);
    }

    @Override
    public Class<String> serializedType() {
        return String.class;
    }

    @Override
    public Class<E> valueType() {
        return type;
    }
}
