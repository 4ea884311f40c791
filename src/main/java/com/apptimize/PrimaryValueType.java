/*
 * Passes colour values through unchanged, narrowing JSON numbers to int.
 */
package com.apptimize;

/**
 * Values of the primary text-colour property: an ARGB int in JSON and in the view.
 */
class PrimaryValueType extends ValueCodec<Object> {
    @Override
    Object toJson(Object value) {
        return value;
    }

    @Override
    Object fromJson(Object json) {
        // intValue keeps the low 32 bits, so 4294901760L becomes -65536, which has the same ARGB
        // bits.
        return json instanceof Number ? ((Number) json).intValue() : json;
    }
}
