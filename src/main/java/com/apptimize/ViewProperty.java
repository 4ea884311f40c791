/*
 * Describes one settable property of a view class and carries its value between JSON and the view.
 * A read goes through the setter, then the optional converter's serialize, then the ValueCodec's
 * toJson, and a write takes the same steps in reverse. The property also collects the methods that
 * count as the app writing it: it starts with the PropertySetter's own setter, and alsoHook adds
 * overloads and registers each one with the BindingRegistry.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * A named, settable property of a view class (V): read and written through its PropertySetter, its
 * value (T) converted to and from JSON (S); also the setter methods hooked to notice the app's writes.
 */
class ViewProperty<V, T, S> {
    private final String name;
    private final ValueCodec type;
    private final Converter converter;
    private final PropertySetter setter;
    /**
     * getMethods returns this live list itself, not a copy.
     */
    private final List<Method> methods = new ArrayList<>();

    private ViewProperty(String name, ValueCodec type, Converter converter, PropertySetter setter) {
        this.name = name;
        this.type = type;
        this.converter = converter;
        this.setter = setter;
        // A missing setter method is only logged, so the property is still built, with one fewer
        // hooked method.
        try {
            methods.add(setter.getSetter());
        } catch (NoSuchMethodException e) {
            Logger.warn(BindingRegistry.TAG, name, e);
        }
    }

    static ViewProperty create(String name, ValueCodec type, Converter converter, PropertySetter setter) {
        return new ViewProperty(name, type, converter, setter);
    }

    // A property read and written by the accessor itself, its value used as it is.
    static ViewProperty createWithAccessor(String name, ValueCodec type, PropertySetter accessor) {
        return new ViewProperty(name, type, null, accessor);
    }

    // Also hooks another overload of the setter, so that the app's writes through it are noticed.
    ViewProperty<V, T, S> alsoHook(BindingRegistry registry, String method, Class<?>... parameterTypes) {
        try {
            // The overload is looked up as a public method of the setter's target class. If it is
            // not found, the warning is logged and nothing is registered, and the property is
            // still returned, so chained calls go on.
            Method overload = setter.target.getMethod(method, parameterTypes);
            methods.add(overload);
            registry.addHook(overload, this);
        } catch (NoSuchMethodException e) {
            Logger.warn(BindingRegistry.TAG, name, e);
        }
        return this;
    }

    String getName() {
        return name;
    }

    ValueCodec getType() {
        return type;
    }

    List<Method> getMethods() {
        return methods;
    }

    boolean appliesTo(View view) {
        return setter.appliesTo(view);
    }

    // The view's current value, as JSON.
    @SuppressWarnings("unchecked")
    Object getValue(View view) throws JSONException, AbortException {
        Object value = setter.read(view);
        if (converter != null) {
            value = converter.serialize(value);
        }
        return type.toJson(value);
    }

    // Writes a JSON value to the view.
    @SuppressWarnings("unchecked")
    void setValue(View view, Object json) throws JSONException, AbortException {
        Object value = type.fromJson(json);
        if (converter != null) {
            value = converter.deserialize(value);
        }
        setter.write(view, value);
    }
}
