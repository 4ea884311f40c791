/*
 * Converts Float values to and from a plain Number. Serializing returns the Float unchanged, and
 * deserializing narrows any Number, such as a Double, to float.
 */
package com.apptimize;

public class FloatConverter implements Converter<Number, Float> {

    @Override
    public Number serialize(Float f) {
        return f;
    }

    @Override
    public Float deserialize(Number n) {
        return n.floatValue();
    }

    @Override
    public Class<Number> serializedType() {
        return Number.class;
    }

    @Override
    public Class<Float> valueType() {
        return Float.class;
    }
}
