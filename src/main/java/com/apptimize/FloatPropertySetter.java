/*
 * Looks the setter up by its first name taking primitive float, because getMethod matches exact
 * parameter types and Float.class would miss it.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * A property whose setter and getter take and return a primitive float.
 */
class FloatPropertySetter<V> extends PropertySetter<Float, V> {
    FloatPropertySetter(Class<V> target, Class<Float> valueType, String... names) {
        super(target, valueType, names);
    }

    @Override
    public Method getSetter() throws NoSuchMethodException {
        return target.getMethod(names[0], Float.TYPE);
    }
}
