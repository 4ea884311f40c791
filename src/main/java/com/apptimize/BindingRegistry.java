/*
 * Holds the view properties in registration order and, beside them, a map from each setter method
 * to the property it sets. putBinding fills both, while addHook adds a method to the map alone.
 * findBinding looks properties up by selector, and describeBindings lists a view's properties with
 * their values. The hook engine reads the method map through getHookedMethods and
 * getHookedBinding.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settable view properties, found by view and selector, and the hooked setter methods.
 */
class BindingRegistry {
    static final String TAG = BindingRegistry.class.getSimpleName();

    /**
     * The list is copy-on-write, so the loops in findBinding and describeBindings iterate a
     * snapshot while bindings are added.
     */
    private final List<ViewProperty> bindings = new CopyOnWriteArrayList<>();
    private final Map<Method, ViewProperty> hooks = new ConcurrentHashMap<>();

    // A registry with the SDK's view properties: right padding, the TextView and CompoundButton ones.
    static BindingRegistry createDefault(Resources resources) {
        // findBinding returns the first match, so when two registrations share a name and both
        // apply to a view, the one added earlier here wins.
        BindingRegistry registry = new BindingRegistry();
        TextViewBinder.registerTextViewProperties(registry, resources);
        CompoundButtonBinder.registerCheckedBinding(registry);
        registry.putBinding(ViewProperty.create("", PropertyType.DIMENSION, new IntegerNumberConverter(),
                new PaddingProperty(View.class, Integer.class, "")));
        return registry;
    }

    ViewProperty putBinding(ViewProperty binding) {
        bindings.add(binding);
        // Each setter of the property is mapped to it, and a method already mapped to another
        // property is remapped to this one.
        for (Method method : (List<Method>) binding.getMethods()) {
            hooks.put(method, binding);
        }
        return binding;
    }

    void addHook(Method method, ViewProperty binding) {
        hooks.put(method, binding);
    }

    // The hooked setter methods, for the hook engine to register.
    Set<Method> getHookedMethods() {
        // The set is a live view of the map's keys: methods added later show up in it, and
        // removing a method from it removes the hook.
        return hooks.keySet();
    }

    // The property whose setter (or hooked overload) is the given method, for the hook engine.
    ViewProperty getHookedBinding(Method method) {
        return hooks.get(method);
    }

    ViewProperty findBinding(View view, String selector) {
        for (ViewProperty binding : bindings) {
            // Both the name and the view must match; the method returns null when no property
            // matches.
            if (binding.getName().equals(selector) && binding.appliesTo(view)) {
                return binding;
            }
        }
        return null;
    }

    // One object per property of the view: its selector and its current value (under ViewBinding's keys).
    JSONArray describeBindings(View view) {
        JSONArray result = new JSONArray();
        for (ViewProperty binding : bindings) {
            if (!binding.appliesTo(view)) {
                continue;
            }
            JSONObject description = new JSONObject();
            try {
                description.put(ViewBinding.strings[18], binding.getName());
                Object value;
                try {
                    value = binding.getValue(view);
                } catch (AbortException e) {
                    value = JSONObject.NULL;
                }
                // org.json's put drops a key when given null, so null becomes JSONObject.NULL and
                // the key stays present.
                description.put(ViewBinding.strings[19], value == null ? JSONObject.NULL : value);
            } catch (org.json.JSONException e) {
                // A JSON failure skips only this property, after a warning.
                Logger.warn(TAG, binding.getName(), e);
                continue;
            }
            result.put(description);
        }
        return result;
    }
}
