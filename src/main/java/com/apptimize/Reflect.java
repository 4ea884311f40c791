/*
 * Field lookup that climbs the class hierarchy.
 */
package com.apptimize;

import java.lang.reflect.Field;

/**
 * Reflection helpers.
 */
class Reflect {
    /** The field of that name declared by the class or one of its superclasses, made accessible. */
    static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        // The nearest class wins, so a subclass field hides a superclass field of the same name;
        // interfaces are not searched.
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        // Reached only once Object's superclass, null, ends the loop.
        throw new NoSuchFieldException(name);
    }
}
