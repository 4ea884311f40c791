/*
 * Converts the ellipsize value to and from JSON. A null value is written as JSONObject.NULL and
 * read back as null. Any other JSON value is read back as its string form.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Values of the ellipsize property: the name of a TextUtils.TruncateAt constant, or null for none.
 */
class EllipsizeValueType extends ValueCodec<Object> {
    @Override
    Object toJson(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    @Override
    Object fromJson(Object json) {
        return json == null || JSONObject.NULL.equals(json) ? null : String.valueOf(json);
    }
}
