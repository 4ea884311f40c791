/*
 * Reads and writes one view property by reflection. getSetter finds the public setter that takes
 * valueType, write invokes it, and read invokes a getter that is either named explicitly or
 * derived from the setter's name. Reflection failures and exceptions thrown by the view become
 * AbortException.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes one property of a view class through its setter (names[0]) and getter (names[1], or
 * the setter's name with "get" or "is" for "set"); the setter is the method that gets hooked.
 */
class PropertySetter<T, V> {
    final Class<V> target;
    final Class<T> valueType;
    final String[] names;

    PropertySetter(Class<V> target, Class<T> valueType, String... names) {
        this.target = target;
        this.valueType = valueType;
        this.names = names;
    }

    static <T, V> PropertySetter<T, V> of(Class<V> target, Class<T> valueType, String... names) {
        return new PropertySetter<>(target, valueType, names);
    }

    boolean appliesTo(Object view) {
        return target.isInstance(view);
    }

    // The setter to hook and to call.
    public Method getSetter() throws NoSuchMethodException {
        // getMethod matches only public methods, inherited ones included, and matches the
        // parameter type exactly, so a setter taking int needs int.class, not Integer.class.
        return target.getMethod(names[0], valueType);
    }

    // Writes the value to the view.
    public void write(V view, T value) throws AbortException {
        try {
            getSetter().invoke(view, value);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new AbortException(e.toString());
        } catch (InvocationTargetException e) {
            // Carries the text of the setter's own exception, unwrapped from the reflection
            // wrapper.
            throw new AbortException(String.valueOf(e.getCause()));
        }
    }

    // Reads the value from the view.
    @SuppressWarnings("unchecked")
    public T read(V view) throws AbortException {
        try {
            // The cast is unchecked, so a getter that returns another type fails only where the
            // caller uses the value.
            return (T) getGetter().invoke(view);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new AbortException(e.toString());
        } catch (InvocationTargetException e) {
            throw new AbortException(String.valueOf(e.getCause()));
        }
    }

    private Method getGetter() throws NoSuchMethodException {
        if (names.length > 1) {
            return target.getMethod(names[1]);
        }
        String setter = names.length > 0 ? names[0] : "";
        // setText gives getText, which is tried first, and then isText; for setEnabled, isEnabled
        // is used when getEnabled is absent.
        String property = setter.startsWith("set") ? setter.substring(3) : setter;
        try {
            return target.getMethod("get" + property);
        } catch (NoSuchMethodException e) {
            return target.getMethod("is" + property);
        }
    }
}
