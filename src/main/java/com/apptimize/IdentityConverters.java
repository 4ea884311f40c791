/*
 * Builds a Converter whose serialize and deserialize both return their argument unchanged, and
 * which reports the given class as both its value type and its serialized type.
 */
package com.apptimize;

/**
 * Converters that leave a value of the given class as it is.
 */
class IdentityConverters {
    static <T> Converter<T, T> forClass(final Class<T> type) {
        return new Converter<T, T>() {
            @Override
            public T serialize(T value) {
                return value;
            }

            @Override
            public T deserialize(T serialized) {
                return serialized;
            }

            @Override
            public Class<T> serializedType() {
                return type;
            }

            @Override
            public Class<T> valueType() {
                return type;
            }
        };
    }
}
