/*
 * Passes values to JSON unchanged. On reading, any Number becomes an int, so 1.0 or 1L gives 1;
 * other values pass through.
 */
package com.apptimize;

/**
 * Values of the typeface-style property: an int style in JSON and in the view.
 */
class CustomValueType extends ValueCodec<Object> {
    @Override
    Object toJson(Object value) {
        return value;
    }

    @Override
    Object fromJson(Object json) {
        return json instanceof Number ? ((Number) json).intValue() : json;
    }
}
