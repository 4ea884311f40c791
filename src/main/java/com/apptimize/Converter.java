/*
 * Defines a two-way conversion between a view value and its JSON form. The Class accessors report
 * both types at runtime, because generics erase them.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Converts a view-property value (V) to the form it takes in JSON (S) and back.
 */
interface Converter<S, V> {
    /**
     * Only serialize may throw AbortException; deserialize declares JSONException alone.
     */
    S serialize(V value) throws JSONException, AbortException;

    V deserialize(S serialized) throws JSONException;

    Class<S> serializedType();

    Class<V> valueType();
}
