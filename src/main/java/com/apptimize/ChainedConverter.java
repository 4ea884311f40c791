/*
 * Composes two converters into one: serializing runs the value through inner and feeds that result
 * to outer, and deserializing takes the reverse path, so the middle type M never leaves this
 * class.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Two converters in a row: the value goes through inner, then outer, on its way to JSON.
 */
class ChainedConverter<S, M, V> implements Converter<S, V> {
    private final Converter<S, M> outer;
    private final Converter<M, V> inner;

    private ChainedConverter(Converter<S, M> outer, Converter<M, V> inner) {
        this.outer = outer;
        this.inner = inner;
    }

    /**
     * A static factory in place of the private constructor; type inference ties outer's value type
     * and inner's serialized type to the same M.
     */
    static <S, M, V> ChainedConverter<S, M, V> chain(Converter<S, M> outer, Converter<M, V> inner) {
        return new ChainedConverter<>(outer, inner);
    }

    @Override
    public S serialize(V value) throws JSONException, AbortException {
        return outer.serialize(inner.serialize(value));
    }

    @Override
    public V deserialize(S serialized) throws JSONException {
        return inner.deserialize(outer.deserialize(serialized));
    }

    @Override
    public Class<S> serializedType() {
        return outer.serializedType();
    }

    @Override
    public Class<V> valueType() {
        return inner.valueType();
    }
}
