/*
 * Builds a Component whose properties are kind, the class's full name and, when given, id and
 * index; an absent id or index leaves its key out rather than storing null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the path element of a view, fragment or activity.
 */
class ComponentFactory {
    static Component create(String kind, Class<?> type, Object id, Integer index) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("kind", kind);
        properties.put("class", type.getName());
        if (id != null) {
            properties.put("id", id);
        }
        if (index != null) {
            properties.put("index", index);
        }
        return new Component(properties);
    }
}
