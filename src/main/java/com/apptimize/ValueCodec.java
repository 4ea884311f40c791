/*
 * Converts a property value to its JSON form of type T and back. DEFAULT is the identity in both
 * directions and passes values through unchanged.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * How a property's value is written to JSON (of type T) and read back. DEFAULT writes the value
 * as it is. Also holds an opaque static flag.
 */
abstract class ValueCodec<T> {
    static int loopGuard;

    static final ValueCodec<Object> DEFAULT = new ValueCodec<Object>() {
        @Override
        Object toJson(Object value) {
            return value;
        }

        @Override
        Object fromJson(Object json) {
            return json;
        }
    };

    abstract T toJson(Object value) throws JSONException;

    abstract Object fromJson(T json) throws JSONException;
}
